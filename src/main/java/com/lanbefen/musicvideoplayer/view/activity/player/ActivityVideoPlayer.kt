/*
 * Runs full-screen video playback on top of the video service that BaseActivity exposes as
 * videoService. onCreate sets up the window and layout, reads the launch flags, creates the
 * favorites DAO and makes this activity the CustomPlayerController's listener. attachVideoService
 * then gives the player view and controller to the service and syncs the play and favorite icons.
 * Controller callbacks either send action strings through sendVideoAction, call the service's
 * player directly, or toggle the favorite in the DAO. Sticky EventBus events keep the play button
 * in step and close the screen on a stop event.
 */
package com.lanbefen.musicvideoplayer.view.activity.player

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.ChangeStatusPlayVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetNowPlayingVideo
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetVideoPlayerOption
import com.lanbefen.musicvideoplayer.widget.CustomPlayerController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityVideoPlayer : BaseActivity(), CustomPlayerController.OnClickPlayerControlListener {
    /**
     * Read from an intent extra in onCreate; when true, attachVideoService removes the floating
     * window and leaving the screen reopens MainActivity.
     */
    private var openFromNotification = false
    /**
     * Read in onCreate and only consulted in onBackPressed, where it reopens MainActivity.
     */
    private var openFromPopup = false

    /**
     * Both lateinit fields are assigned in onCreate, and attachVideoService,
     * onConfigurationChanged and onClickFavorite read favoriteVideoDao, so these must not run
     * before onCreate or they throw UninitializedPropertyAccessException.
     */
    lateinit var databaseHelper: FavoriteVideoSqLiteHelperDatabase
    lateinit var favoriteVideoDao: FavoriteVideoDatabase

    override fun onResizeModeChange(resizeMode: Int) {
        // Goes to the service-owned player view; it does nothing while the service is null.
        videoService?.playerView?.resizeMode = resizeMode
    }

    override fun onClickPopupVideo() {
        // In landscape the orientation is forced to portrait and the overlay check and switch are
        // deferred by 1000 ms. In portrait they run at once. On API 23+ without overlay permission
        // a dialog is shown instead and the activity stays open.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // let the screen rotate back to portrait before leaving
            Handler().postDelayed({
                // The permission check is made inside the delayed block, so it reflects the state
                // 1000 ms after the click, not at click time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    showPermissionDialog(videoService?.getCurrentVideo())
                } else {
                    videoService?.showFloatingPlayer()
                    finish()
                }
            }, 1000L)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            showPermissionDialog(videoService?.getCurrentVideo())
        } else {
            videoService?.showFloatingPlayer()
            finish()
        }
    }

    override fun attachVideoService() {
        // The floating copy of the player is removed before the player view here is attached to
        // the service.
        if (openFromNotification) {
            videoService?.removeFloatingWindow()
        }
        videoService?.attachPlayerView(
            findViewById<PlayerView>(R.id.exoPlayerVideoAct),
            findViewById<CustomPlayerController>(R.id.controller)
        )
        videoService?.setupPlayerView()
        // Compares with true, so a null service counts as not playing and shows the play icon.
        findViewById<CustomPlayerController>(R.id.controller)
            .isPlaying = videoService?.isPlaying() == true
        val ivPlayPause = findViewById<CustomPlayerController>(R.id.controller)
            .findViewById<ImageButton>(
                R.id.btnPlayPause
            )
        ivPlayPause.setImageResource(
            if (findViewById<CustomPlayerController>(R.id.controller).isPlaying)
                R.drawable.icon_pause_video
            else R.drawable.icon_play_video
        )

        // The favorite flag comes from a DAO lookup of the service's current video, which is null
        // when no service is attached.
        findViewById<CustomPlayerController>(R.id.controller)?.isFavoriteEnabled =
            favoriteVideoDao.isFavoriteVideo(videoService?.getCurrentVideo())
        // The service keeps the controller's countDownClock reference.
        videoService?.countDownClock = findViewById<CustomPlayerController>(R.id.controller)?.countDownClock
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The service is asked to set up the player view again on each configuration change, and
        // the favorite flag is refreshed before super runs.
        videoService?.setupPlayerView()
        findViewById<CustomPlayerController>(R.id.controller)?.isFavoriteEnabled =
            favoriteVideoDao.isFavoriteVideo(videoService?.getCurrentVideo())
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // On API 28+ the short-edges cutout mode lets the layout extend into a display cutout on
        // the short edges, matching the no-limits flag set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            val params = window.attributes
            // Khởi tạo tùy chọn layoutInDisplayCutoutMode mà chúng ta muốn sau đó
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        setContentView(R.layout.video_player_activity)
        // Both extras default to false when absent.
        openFromNotification = intent.getBooleanExtra("const.open_from_notifycation", false)
        openFromPopup = intent.getBooleanExtra("const.OPEN_FROM_POPUP", false)
        /*show tutorial dialog*/
        if (!preferenceUtils.getBoolean("PREF_SHOW_TUTORIAL_PLAY_VIDEO")) {
            findViewById<View>(R.id.viewTutorial).visibility = View.VISIBLE
            preferenceUtils.putBoolean("PREF_SHOW_TUTORIAL_PLAY_VIDEO", true)
        }
        databaseHelper = FavoriteVideoSqLiteHelperDatabase(this)
        favoriteVideoDao = FavoriteVideoDatabase(databaseHelper)

        findViewById<TextView>(R.id.btnGotIt).setOnClickListener { v: View? ->
            preferenceUtils.putBoolean("PREF_SHOW_TUTORIAL_PLAY_VIDEO", true)
            findViewById<View>(R.id.viewTutorial).visibility = View.GONE
        }
        val controller = findViewById<CustomPlayerController>(R.id.controller)
        // Routes every controller callback (play, seek, favorite, next, popup and the rest) to
        // this activity.
        controller.listener = this
        controller.activity = this
    }

    /**
     * As a sticky subscriber it also gets the most recent ChangeStatusPlayVideoEvent when it
     * registers, so the button reflects the state posted before the screen opened.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onStatusPlayingChange(event: ChangeStatusPlayVideoEvent) {
        findViewById<CustomPlayerController>(R.id.controller).updatePlayState(event.isPlaying)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The immersive full-screen flags are applied again every time the window regains
            // focus.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun stopServiceMusic(event: StopServiceEvent) {
        // Only a stop event of type 0 is handled. After closing, a sticky StopServiceEvent(0,
        // false) is posted so that it replaces the stored sticky stop event and the next sticky
        // subscriber is not closed at once.
        if (event.isStop) {
            if (event.type == 0) {
                onBackPressed()
                EventBus.getDefault().postSticky(
                    StopServiceEvent(0, false)
                )
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onBackPressed() {
        // Portrait is forced before leaving. MainActivity is started in a new task only when the
        // screen was opened from the popup or a notification, and finish always runs.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (openFromPopup || openFromNotification) {
            startActivity(
                Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        finish()
    }

    override fun onPause() {
        // Only the view's link to the player is dropped; the player itself stays with the service.
        findViewById<PlayerView>(R.id.exoPlayerVideoAct)?.setPlayer(null)
        super.onPause()
    }

    override fun onClickPlayPause() {
        sendVideoAction("const.action_toggle_play_video")
    }

    override fun onPlayPauseChanged(isPlaying: Boolean) {
        // Both the click and the state-change callback send the same toggle action.
        sendVideoAction("const.action_toggle_play_video")
    }

    override fun onClickFavorite() {
        val currentVideo = videoService?.getCurrentVideo()
        // A lookup decides whether to delete or insert, and the flag is then read again from the
        // DAO, so the icon shows what was stored rather than the intended state.
        if (favoriteVideoDao.isFavoriteVideo(currentVideo)) {
            showToastResource(R.string.txt_remove_video_from_favorite)
            favoriteVideoDao.deleteFavoriteVideo(currentVideo)
        } else {
            favoriteVideoDao.insertFavoriteVideo(currentVideo)
            showToastResource(R.string.txt_video_has_added_favorite)
        }
        findViewById<CustomPlayerController>(R.id.controller).isFavoriteEnabled =
            favoriteVideoDao.isFavoriteVideo(currentVideo)
    }

    override fun onClickBack() {
        onBackPressed()
    }

    override fun onSeekTo(position: Long) {
        // Seeks the service's player directly instead of going through sendVideoAction, and does
        // nothing when the service or player is null.
        videoService?.player?.seekTo(position)
    }

    override fun onClickPreviousVideo() {
        sendVideoAction("const.action_prive_video")
    }

    override fun onClickNowPlaying() {
        val bottomSheetNowPlayingVideo = BottomSheetNowPlayingVideo()
        bottomSheetNowPlayingVideo.show(
            supportFragmentManager,
            "BottomSheetNowPlayingVideo"
        )
    }

    override fun onClickOptions() {
        val video: VideoItem? = videoService?.getCurrentVideo()
        // The options sheet opens only when a current video exists.
        video?.let { BottomSheetVideoPlayerOption(it).show(
            supportFragmentManager,
            "BTSVideoPlayerOption"
        ) }
    }

    override fun onClickNextVideo() {
        sendVideoAction("const.action_next_video")
    }

    /**
     * These callbacks are left empty because this screen only uses the video service.
     */
    override fun attachMusicService() {
    }

    override fun onMusicServiceDisconnected() {
    }

    override fun onVideoServiceDisconnected() {
    }

    override fun updateBottomPlayer() {
    }

    override fun onYoutubeServiceDisconnected() {
    }
}
