/*
 * Base class for the app's activities. While the screen is started it binds to the music, video
 * and YouTube player services, keeps one nullable field per service, and reports each connect and
 * disconnect to the subclass through abstract hooks. In onStart it also finds the bottom player
 * bars and routes their buttons to startService intents that carry an action string, so controls
 * go through each service's command handling and not the binder. EventBus registration spans
 * onCreate to onDestroy, and the bindings span onStart to onStop. Helpers for toasts, dialogs,
 * permissions, ads, the audio editor and rating the app sit alongside.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.lanbefen.customnativeads.TemplateSmallView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutbeDatabaseEvent
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.ActivityEditorAudio
import com.lanbefen.musicvideoplayer.view.activity.permission.ActivityPermission
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityVideoPlayer
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityYoutubePlayer
import com.lanbefen.musicvideoplayer.widget.MusicBottomPlayerView
import com.lanbefen.musicvideoplayer.widget.VideoBottomPlayerView
import com.lanbefen.musicvideoplayer.widget.YoutubeBottomPlayerView
import es.dmoral.toasty.Toasty
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the app's screens. While started it is bound to the three player services and hands
 * each one to the screen through the hooks below; the bottom player bars of its layout (ids
 * musicBottomPlayer, videoBottomPlayer, youtubeBottomPlayer) control them. It is registered on
 * the default EventBus from onCreate to onDestroy.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Non-null only while the binding is live. It is null before the first onServiceConnected and
     * after onStop or a disconnect, so every use must null-check.
     */
    var musicService: MusicPlayerService? = null
    var videoService: VideoPlayerService? = null
    var youtubeService: YoutubePlayerService? = null
    var preferenceUtils: PreferenceUtils = PreferenceUtils()
    /**
     * Filled in onStart; null when the subclass's layout has no view with that id.
     */
    var musicBottomPlayer: MusicBottomPlayerView? = null
    var videoBottomPlayer: VideoBottomPlayerView? = null
    /**
     * Filled only by initYoutubeBottomPlayer, which subclasses call themselves; onStart never sets
     * it.
     */
    var youtubeBottomPlayer: YoutubeBottomPlayerView? = null

    /** Request code of the system dialog that deletes media (API 30+). */
    val deleteFileRequestCode = 111

    /**
     * Used by showConfirmDialog: OK calls onPositive and Cancel calls onNegative. Closing the
     * dialog with back or an outside tap calls neither.
     */
    interface OnAlertDialogListener {
        fun onPositive()
        fun onNegative()
    }

    /** The music service is bound: the screen hands it its views. */
    abstract fun attachMusicService()

    /** The video service is bound. */
    abstract fun attachVideoService()

    /** The YouTube service is bound: the screen shows or hides its bottom bar. */
    abstract fun updateBottomPlayer()

    /**
     * These run only when the system reports the service lost, not on the unbind in onStop. The
     * matching field is already null when they run.
     */
    abstract fun onMusicServiceDisconnected()
    abstract fun onVideoServiceDisconnected()
    abstract fun onYoutubeServiceDisconnected()

    /**
     * The binder is cast to the service's own Binder subclass, which works only for a service
     * running in this process.
     */
    private val musicConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The field is set before the hook runs, so attachMusicService can read a non-null
            // musicService.
            musicService = (binder as MusicPlayerService.MusicServiceBinder).service
            attachMusicService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
            onMusicServiceDisconnected()
        }
    }

    private val videoConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            videoService = (binder as VideoPlayerService.VideoServiceBinder).service
            attachVideoService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            videoService = null
            onVideoServiceDisconnected()
        }
    }

    private val youtubeConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            youtubeService = (binder as YoutubePlayerService.YoutubeServiceBinder).service
            // The YouTube connection reuses updateBottomPlayer, which initYoutubeBottomPlayer also
            // calls after a favourite toggle.
            updateBottomPlayer()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            youtubeService = null
            onYoutubeServiceDisconnected()
        }
    }

    /** Text is drawn at the font size chosen in the settings (PREF_FONT_SIZE). */
    override fun attachBaseContext(newBase: Context) {
        // Copies the configuration so that the incoming context's own resources are left
        // unchanged.
        val configuration = Configuration(newBase.resources.configuration)
        // The app's private preferences are read straight from newBase because this runs before
        // onCreate. With no stored value the scale is 1.0; a stored 1.15, for example, draws all
        // sp text 15% larger.
        configuration.fontScale = newBase.getSharedPreferences("NekoMusicVideo", MODE_PRIVATE)
            .getFloat(PreferenceUtils.FONT_SIZE_PREFERENCE, 1.0f)
        // Each activity builds this context when it is created, so a new font size takes effect
        // for a screen only when that screen is created again.
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus rejects a class with no @Subscribe method, and the empty LoveSongEvent handler
        // at the end makes sure every subclass has one.
        EventBus.getDefault().register(this)
    }

    /**
     * The layout is set by now, so the bars are found here, then the services are bound.
     */
    override fun onStart() {
        super.onStart()
        musicBottomPlayer = findViewById(R.id.musicBottomPlayer)
        // Bar buttons send startService intents rather than calling the binder, so they work even
        // before onServiceConnected has run.
        musicBottomPlayer?.listener = object : MusicBottomPlayerView.OnClickControlListener {
            override fun onPrevClick() = sendMusicAction("const.action_prive_music")
            override fun onNextClick() = sendMusicAction("const.action_next_music")
            override fun onPlayPauseClick() = sendMusicAction("const.action_toggle_play_music")
            override fun onRootClick() = startActivity(Intent(this@BaseActivity, ActivityMusicPlayer::class.java))
        }
        videoBottomPlayer = findViewById(R.id.videoBottomPlayer)
        videoBottomPlayer?.listener = object : VideoBottomPlayerView.OnVideoClickControlListener {
            override fun onVideoClick() = startActivity(Intent(this@BaseActivity, ActivityVideoPlayer::class.java))
            override fun onNext() = sendVideoAction("const.action_next_video")
            override fun onPlayPause() = sendVideoAction("const.action_toggle_play_video")
            override fun onPrevious() = sendVideoAction("const.action_prive_video")
        }
        // BIND_AUTO_CREATE creates a service that is not running, so opening any screen brings up
        // all three services.
        bindService(Intent(this, MusicPlayerService::class.java), musicConnection, BIND_AUTO_CREATE)
        bindService(Intent(this, VideoPlayerService::class.java), videoConnection, BIND_AUTO_CREATE)
        bindService(Intent(this, YoutubePlayerService::class.java), youtubeConnection, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Releases exactly the three bindings made in onStart, keeping the onStart/onStop pairing.
        for (connection in arrayOf(musicConnection, videoConnection, youtubeConnection)) {
            unbindService(connection)
        }
        // Cleared by hand because unbinding does not call onServiceDisconnected; otherwise the
        // fields would keep pointing at the services after the screen stops.
        musicService = null
        videoService = null
        youtubeService = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; without it, the bus would keep the destroyed
        // activity reachable.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Finds the YouTube bar of the layout and wires its buttons to the YouTube service.
     */
    fun initYoutubeBottomPlayer() {
        // Call this after setContentView. It returns quietly with a null bar when the layout has
        // no YouTube bar.
        youtubeBottomPlayer = findViewById(R.id.youtubeBottomPlayer)
        youtubeBottomPlayer?.listener = object : YoutubeBottomPlayerView.OnVideoClickControlListener {
            override fun onFrameClick() = startActivity(Intent(this@BaseActivity, ActivityYoutubePlayer::class.java))
            override fun onNext() = sendYoutubeAction("youtubeAction.NEXT")
            override fun onPlayPause() = sendYoutubeAction("youtubeAction.TONGGLE_PLAY")
            override fun onFavorite() {
                // Does nothing while the service is unbound or has no current item.
                youtubeService?.apply {
                    val item = currentItem ?: return
                    // Toggles by the service's isFavorite flag: an item that is already a
                    // favourite is deleted, and otherwise it is inserted.
                    if (isFavorite) favoriteDatabase?.deleteFavorite(item) else favoriteDatabase?.insertFavorite(item)
                    // Posted sticky, so a list screen that registers later still gets the refresh.
                    // The false second flag leaves the recent list alone.
                    EventBus.getDefault().postSticky(RefreshYoutbeDatabaseEvent(true, false))
                    // Re-runs the subclass hook so that it can reflect the new favourite state.
                    updateBottomPlayer()
                }
            }
        }
    }

    /**
     * Moves the YouTube player view into the container, out of wherever it was shown before.
     */
    fun attachYoutubePlayerView(container: ViewGroup) {
        // Returns quietly while the YouTube service is unbound or has no player view.
        val playerView = youtubeService?.youTubePlayerView ?: return
        // Skips the work when the view is already in this container.
        if (playerView.parent === container) {
            return
        }
        (playerView.parent as? ViewGroup)?.removeView(playerView)
        // The view is detached from its old parent first, because addView throws
        // IllegalStateException for a child that still has a parent. It then fills the container
        // in both directions.
        container.addView(playerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Shows the app's background image under a dark overlay.
     */
    fun applyThemeOverlay(imageView: ImageView?, overlay: View?) {
        // The bitmap comes from the application object and is shared by every screen. A null
        // bitmap clears the image.
        imageView?.setImageBitmap(BaseApplication.getInstance().backgroundBitmap)
        overlay?.visibility = View.VISIBLE
    }

    fun showToast(message: String) {
        Toasty.normal(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same as showToast, but with Toasty's success style.
     */
    fun showCustomToast(message: String) {
        Toasty.success(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showToastResource(messageResource: Int) {
        showToast(getString(messageResource))
    }

    fun showConfirmDialog(message: String, listener: OnAlertDialogListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onPositive() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onNegative() }
            .show()
    }

    /**
     * Asks for the overlay permission that the floating player of the video needs.
     */
    fun showPermissionDialog(videoItem: VideoItem?) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_mask_permission)
        // The transparent window background lets the layout's own shape show. The width fills the
        // screen and the height wraps the content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.btnAccess).setOnClickListener {
            // Below API 23 the overlay permission is granted at install time, so there the button
            // only closes the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 1 is not handled by onActivityResult in this class.
                startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")), 1
                )
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Without the storage permission the screen gives way to the permission screen.
     */
    fun checkStoragePermission() {
        // Checks only the write permission. When it is missing, finish removes this screen so that
        // back does not return to it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(Intent(this, ActivityPermission::class.java))
            finish()
        }
    }

    fun sendMusicAction(action: String) {
        // The string reaches the service as the intent's action, and startService also starts the
        // service if it is stopped. The same holds for the two senders below.
        startService(Intent(this, MusicPlayerService::class.java).setAction(action))
    }

    fun sendVideoAction(action: String) {
        startService(Intent(this, VideoPlayerService::class.java).setAction(action))
    }

    fun sendYoutubeAction(action: String) {
        startService(Intent(this, YoutubePlayerService::class.java).setAction(action))
    }

    /** The music service reads the value under the action's own name. */
    fun sendMusicIntExtra(action: String, value: Int) {
        // For example, sendMusicIntExtra(a, 3) sends action a with the extra a = 3.
        startService(Intent(this, MusicPlayerService::class.java).setAction(action).putExtra(action, value))
    }

    fun sendMusicBooleanExtra(action: String, value: Boolean) {
        startService(Intent(this, MusicPlayerService::class.java).setAction(action).putExtra(action, value))
    }

    /**
     * The band index travels under the action's name and the level under a separate key. For
     * example, band 2 at level 300 gives the extras const.equalizer_slider_change = 2 and
     * const.equalizer_slider_values = 300.
     */
    fun sendEqualizerSliderChange(band: Int, value: Int) {
        startService(
            Intent(this, MusicPlayerService::class.java).setAction("const.equalizer_slider_change")
                .putExtra("const.equalizer_slider_change", band)
                .putExtra("const.equalizer_slider_values", value)
        )
    }

    fun openAudioEditor(musicItem: MusicItem?) {
        val intent = Intent(this, ActivityEditorAudio::class.java)
        // A null musicItem still opens the editor; all three extras are then null.
        intent.putExtra("path", musicItem?.path)
        intent.putExtra(MediaStore.MediaColumns.TITLE, musicItem?.title)
        intent.putExtra(MediaStore.Audio.AudioColumns.ARTIST, musicItem?.artist)
        startActivity(intent)
    }

    fun loadBannerAd(container: FrameLayout) {
        // A new AdView is built on every call.
        val adView = AdView(this)
        adView.setAdUnitId(getString(R.string.ads_banner_id))
        adView.setAdSize(AdSize.BANNER)
        adView.setAdListener(object : AdListener() {
            // On failure the whole container is hidden. This method never makes it visible again,
            // so later calls into the same container stay hidden.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                container.visibility = View.GONE
            }
        })
        // Cleared first, so repeated calls leave a single banner.
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadNativeAdsSmall(templateView: TemplateSmallView) {
        AdLoader.Builder(this, getString(R.string.ads_native_id))
            .forNativeAd { nativeAd ->
                templateView.setNativeAd(nativeAd)
                // The template is made visible only once an ad has arrived, and it is hidden on
                // failure.
                templateView.visibility = View.VISIBLE
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    templateView.visibility = View.GONE
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    fun rateApp() {
        try {
            // The market: scheme opens the Google Play app. If no app handles it, startActivity
            // throws and the web store page opens instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    /**
     * The system delete dialog (API 30+) came back: on OK the lists reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the API 30+ delete request is handled, so callers must launch that dialog with
        // deleteFileRequestCode.
        if (requestCode == deleteFileRequestCode && resultCode == Activity.RESULT_OK) {
            showToastResource(R.string.txt_delete_success)
            // Sticky, so list screens that register later still reload.
            EventBus.getDefault().postSticky(RefreshDataEvent(true))
        }
    }

    /** Lets screens without subscribers of their own register on the EventBus. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun event(event: LoveSongEvent) {
    }
}
