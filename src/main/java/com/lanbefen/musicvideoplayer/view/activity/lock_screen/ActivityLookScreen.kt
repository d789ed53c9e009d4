/*
 * Runs the music controls that appear over the keyguard. onCreate lets the window show when locked
 * and marks the screen as open in BaseApplication. It then wires buttons that send action strings
 * through sendMusicAction, a favorite toggle, a circular seek bar and a slide-to-unlock bar. Once
 * the music service is bound, attachMusicService hands the service this screen's views and asks it
 * to repaint them, and onStop takes them back. onDestroy clears the open mark, and a stop event or
 * a menu choice finishes the screen.
 */
package com.lanbefen.musicvideoplayer.view.activity.lock_screen

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.appcompat.widget.PopupMenu
import app.lockscreen.menu.LockScreenMenuListener
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import me.tankery.lib.circularseekbar.CircularSeekBar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shown over the keyguard when the screen goes off while music plays (PREF_LOCK_SCREEN). Its views
 * are handed to MusicPlayerService, which keeps title, time, art, progress and the play icon
 * current; sliding the bar to the end unlocks (closes) it.
 */
class ActivityLookScreen : BaseActivity() {
    /**
     * Favorites list, opened on the playlist named DEFAULT_FAVORITE; the heart button toggles the
     * current song in it.
     */
    private lateinit var favoriteDatabase: PlaylistMusicDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and up has setShowWhenLocked; older releases need the window flag, which is why
        // the deprecation warning is suppressed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        setContentView(R.layout.activity_lock_screen)
        // The service does not start a second lock screen while this one exists.
        (application as BaseApplication).isLoaded = true
        applyThemeOverlay(findViewById(R.id.imgLockBackground), findViewById(R.id.lockOverlay))
        favoriteDatabase = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(this, "DEFAULT_FAVORITE"))
        // A TextView with marquee ellipsizing only scrolls while it is selected, so this lets long
        // titles run.
        findViewById<View>(R.id.tvLockTitle).isSelected = true
        findViewById<View>(R.id.btnLockPrevious).setOnClickListener { sendMusicAction("const.action_prive_music") }
        findViewById<View>(R.id.btnLockPlayPause).setOnClickListener { sendMusicAction("const.action_toggle_play_music") }
        findViewById<View>(R.id.btnLockNext).setOnClickListener { sendMusicAction("const.action_next_music") }
        findViewById<View>(R.id.lottieLockFavorite).setOnClickListener { toggleFavorite() }
        findViewById<View>(R.id.btnLockMenu).setOnClickListener { view ->
            PopupMenu(this, view).apply {
                inflate(R.menu.menu_lock_screen)
                setOnMenuItemClickListener(LockScreenMenuListener(this@ActivityLookScreen))
            }.show()
        }
        // Seeks only when the finger lifts, not on every progress change, so a drag sends a single
        // seek; the float progress is truncated to Int.
        findViewById<CircularSeekBar>(R.id.circularSeekBarLock).setOnSeekBarChangeListener(object :
            CircularSeekBar.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Float, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: CircularSeekBar?) {}
            override fun onStopTrackingTouch(seekBar: CircularSeekBar?) {
                seekBar?.let { musicService?.seekTo(it.progress.toInt()) }
            }
        })
        findViewById<SeekBar>(R.id.seekUnlock).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            /** Only a slide to the very end unlocks; anything shorter springs back. */
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress >= seekBar.max) finish() else seekBar.progress = 0
            }
        })
    }

    /**
     * Called once the music service is bound: the service then writes into these views, and
     * updateNowPlayingUi fills them at once instead of waiting for the service's next change.
     */
    override fun attachMusicService() {
        musicService?.apply {
            backgroundImage = findViewById(R.id.imgLockBackground)
            titleView = findViewById(R.id.tvLockTitle)
            timeTextView = findViewById(R.id.tvLockTime)
            albumCircleImage = findViewById(R.id.imgLockAlbum)
            circularSeekBar = findViewById(R.id.circularSeekBarLock)
            lockScreenButton = findViewById<ImageButton>(R.id.btnLockPlayPause)
            lottieAnimation = findViewById(R.id.lottieLockFavorite)
            updateNowPlayingUi()
        }
    }

    /** The service keeps no views of a stopped screen; onStart binds and hands them over again. */
    override fun onStop() {
        musicService?.apply {
            backgroundImage = null
            titleView = null
            timeTextView = null
            albumCircleImage = null
            // The pending progress updater is removed while the bar is still referenced; once the
            // field is nulled there is no view left to remove it from.
            circularSeekBar?.removeCallbacks(circularProgressUpdater)
            circularSeekBar = null
            lockScreenButton = null
            lottieAnimation = null
        }
        super.onStop()
    }

    /**
     * Clearing the mark lets the service open a fresh lock screen the next time.
     */
    override fun onDestroy() {
        (application as BaseApplication).isLoaded = false
        super.onDestroy()
    }

    /** Music stopped (notification close, end of the list): nothing is left to control here. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopService(event: StopServiceEvent) {
        // Any other type, or an event without isStop, leaves the screen open.
        if (event.type == 1 && event.isStop) finish()
    }

    /**
     * Adds the current song to favorites or removes it, deciding by the service's isFavorite;
     * without a bound service or a current song it does nothing. For example, a song already in
     * favorites is removed and the removal toast is shown, then updateNowPlayingUi repaints the
     * heart.
     */
    private fun toggleFavorite() {
        val service = musicService ?: return
        val item = service.getCurrentItem() ?: return
        if (service.isFavorite()) {
            favoriteDatabase.removeSong(item)
            showToastResource(R.string.txt_remove_song_from_favorite)
        } else {
            favoriteDatabase.addOrUpdateSong(item)
            showToastResource(R.string.txt_added_to_favorite)
        }
        service.updateNowPlayingUi()
    }

    override fun attachVideoService() {}
    override fun updateBottomPlayer() {}
    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    companion object {
        /**
         * The lock screen's popup menu (LockScreenMenuListener): the background the service paints
         * (BACKGROUND_LOCKSCREEN 0 = blurred album art, 1 = the app theme), turning the lock
         * screen off, or leaving it for the app.
         */
        @JvmStatic
        fun onPopupMenuItemClick(activity: ActivityLookScreen, item: MenuItem) {
            when (item.itemId) {
                R.id.menuLockBackgroundAlbum, R.id.menuLockBackgroundTheme -> {
                    // The album item stores 0 and the theme item stores 1, then the service
                    // repaints the background at once.
                    activity.preferenceUtils.putInt(
                        "BACKGROUND_LOCKSCREEN", if (item.itemId == R.id.menuLockBackgroundAlbum) 0 else 1
                    )
                    activity.musicService?.updateLockScreenArt()
                }
                R.id.menuLockDisable -> {
                    // With the preference false, screen-off no longer brings this screen up;
                    // finishing closes the current one.
                    activity.preferenceUtils.putBoolean("PREF_LOCK_SCREEN", false)
                    activity.showToastResource(R.string.txt_lock_screen_off)
                    activity.finish()
                }
                R.id.menuLockOpenApp -> {
                    // requestDismissKeyguard exists from API 26 and asks the system to drop the
                    // keyguard, which may prompt for credentials; on older releases MainActivity
                    // is started without that request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.getSystemService(KeyguardManager::class.java)
                            ?.requestDismissKeyguard(activity, null)
                    }
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                    activity.finish()
                }
            }
        }
    }
}
