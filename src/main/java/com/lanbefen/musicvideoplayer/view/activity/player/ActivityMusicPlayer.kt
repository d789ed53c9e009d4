/*
 * Runs the full-screen music player. onCreate builds the screen: it sets the shuffle and loop
 * icons from saved preferences, wires each button to a private handler and starts a native ad
 * load. attachMusicService runs once a music service is available; it hands the player views to
 * that service, copies its playlist and shows any running sleep-timer countdown. Play, next and
 * previous only send action strings through sendMusicAction. Shuffle and loop only flip preference
 * values and icons, and favorites go to a playlist database. Sticky EventBus subscribers refresh
 * the background and favorite icon, and they close the screen when the music stops.
 */
package com.lanbefen.musicvideoplayer.view.activity.player

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.lanbefen.customnativeads.TemplateView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.eventbus.UpdateBackgroundEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteFileRequestListener
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AdsInterestialUtils
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.lyrics.ActivityLyricsViewer
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreSong
import com.lanbefen.musicvideoplayer.view.dialog.moresong.DialogMoreSongCallback
import com.lanbefen.musicvideoplayer.view.dialog.timer.DialogTimePickerListener
import com.lanbefen.musicvideoplayer.widget.TimePickerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Player views are handed to musicService in attachMusicService, and every service access here is
 * null-safe, so the screen still works while no service is bound.
 */
class ActivityMusicPlayer : BaseActivity() {
    /**
     * Kept so that its own callbacks and onStop can dismiss it; each showMoreSongSheet call
     * replaces it, and it stays null when no song is current.
     */
    private var moreSongSheet : BottomSheetMoreSong? = null
    /**
     * Both databases are lateinit and assigned in onCreate before any click listener exists, so
     * the favorite handler uses them without checks; the helper is opened on the
     * "DEFAULT_FAVORITE" list.
     */
    private lateinit var playlistSongDatabase : PlaylistSongSqLiteHelperDatabase
    private lateinit var musicDatabase: PlaylistMusicDatabase
    /**
     * Set from the launching intent in onCreate; it decides which path onBackPressed takes.
     */
    private var openFromNotification = false
    /**
     * This is a local copy of the service playlist. It is cleared and refilled on each
     * attachMusicService call.
     */
    private val musicItems = ArrayList<MusicItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music_player_activity)
        applyThemeOverlay(findViewById(R.id.imgTheme), findViewById(R.id.blackTspView))
        // Must be assigned before the shuffle and loop icons below read their saved modes.
        preferenceUtils = PreferenceUtils()
        findViewById<TextView>(R.id.tvNameSong).apply {
            // A TextView marquee only scrolls while the view is selected, so long song names can
            // scroll.
            isSelected = true
        }
        // Defaults to false, so launches without this extra use the normal back behaviour.
        openFromNotification = intent.getBooleanExtra("const.open_from_notifycation", false)


        playlistSongDatabase = PlaylistSongSqLiteHelperDatabase(this, "DEFAULT_FAVORITE")
        musicDatabase = PlaylistMusicDatabase(playlistSongDatabase)

        findViewById<ConstraintLayout>(R.id.navControl).apply {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        findViewById<ImageButton>(R.id.btnShuffle).apply {
            if ( preferenceUtils.getBoolean("const.shuffle_mode") ) {
                setImageResource(R.drawable.icon_shuffle_on)
            } else {
                setImageResource(R.drawable.icon_shuffle_off)
            }
        }
        // Loop modes: 0 = off, 999 = repeat all, 1 = repeat one
        findViewById<ImageButton>(R.id.btnLoop).apply {
            // The when has no else branch, so any other stored value leaves the icon from the
            // layout.
            when( preferenceUtils.getInt("const.loop_mode") ) {
                0 -> setImageResource(R.drawable.icon_loop_off)
                999 -> setImageResource(R.drawable.icon_loop_on)
                1 -> setImageResource(R.drawable.icon_loop_one)
            }
        }
        findViewById<SeekBar>(R.id.seekPlayer).apply {
            // The listener reaches musicService at seek time, so drags made while no service is
            // bound are dropped.
            setOnSeekBarChangeListener(PlayerSeekBarListener(this@ActivityMusicPlayer))
        }
        findViewById<ImageButton>(R.id.btnBack).apply {
            setOnClickListener { onBackClick(it) }
        }
        findViewById<ImageButton>(R.id.btnSleepTimer).apply {
            setOnClickListener { showSleepTimerDialog(it) }
        }
        findViewById<ImageView>(R.id.btnHideAds).apply {
            setOnClickListener { hideAds(it) }
        }
        findViewById<ImageButton>(R.id.btnFavorite).apply {
            setOnClickListener { onFavoriteClick(it) }
        }
        findViewById<ImageButton>(R.id.btnPrive).apply {
            setOnClickListener { onPreviousClick(it) }
        }
        findViewById<ImageButton>(R.id.btnNext).apply {
            setOnClickListener { onNextClick(it) }
        }
        findViewById<ImageButton>(R.id.btnPlayPause).apply {
            setOnClickListener { onPlayPauseClick(it) }
        }
        findViewById<ImageButton>(R.id.btnShuffle).apply {
            setOnClickListener { onShuffleClick(it) }
        }
        findViewById<ImageButton>(R.id.btnLoop).apply {
            setOnClickListener { onLoopClick(it) }
        }
        findViewById<ImageButton>(R.id.btn_NowPlaying).apply {
            setOnClickListener { openNowPlaying(it) }
        }
        findViewById<ImageButton>(R.id.btnMore).apply {
            setOnClickListener { showMoreSongSheet(it) }
        }
        findViewById<Button>(R.id.btnLyricViewer).apply {
            setOnClickListener { openLyricsViewer(it) }
        }

        // Video ads inside the native ad start muted.
        val options = VideoOptions.Builder()
            .setStartMuted(true)
            .build()
        val adOptions = NativeAdOptions.Builder().apply {
            setVideoOptions(options)
        }.build()
        val builderNativeAd = AdLoader.Builder( this, getString(R.string.ads_native_id) ).apply {
            withNativeAdOptions(adOptions)
        }
        // The native ad view is optional in the layout; when it is missing, no ad is requested at
        // all.
        if ( findViewById<TemplateView>(R.id.nativeAdsView) != null ) {
            builderNativeAd.forNativeAd { unifiedNativeAd ->
                bindNativeAd(unifiedNativeAd)
            }.withAdListener(NativeAdsListener(this)).build()
            var testDeviceIds = listOf("DE75535C65642991D24AFA2EFED3CDCE", "38AF3614DA92D72AF37C27097C21A686")
            var configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            // A loaded ad goes to bindNativeAd, and NativeAdsListener shows or hides the ad views
            // by load result.
            builderNativeAd.build().loadAd( AdRequest.Builder().build() )
        }
    }



    /**
     * Does nothing while musicService is null, so every step below assumes a bound service.
     */
    override fun attachMusicService() {
        musicService?.apply {
            // The service is given the title, artist, times, seek bar, play button, favorite icon
            // and artwork views, so it fills them in.
            updateFullPlayerViews(
                findViewById(R.id.coordinator), findViewById(R.id.tvNameSong), findViewById(R.id.tvArtist),
                findViewById(R.id.tv_time), findViewById(R.id.tv_duration), findViewById(R.id.seekPlayer),
                findViewById(R.id.btnPlayPause), findViewById(R.id.btnFavorite), findViewById(R.id.imgAvt)
                )
            // Qualified so that the activity's private updateBackground runs from inside the
            // service's apply scope.
            this@ActivityMusicPlayer.updateBackground()
            musicService?.refreshPlayerViews()
            musicItems.apply {
                clear()
                // A null playlist leaves musicItems empty after the clear.
                musicService?.playlist?.let {
                    addAll(it)
                }
            }
            countDownClock = findViewById(R.id.timerProgramCountdown)
            // With a sleep timer set, the countdown view restarts from savedPosition and is shown;
            // otherwise it is hidden.
            if (  sleepTimer != null ) {
                countDownClock?.startCountDown(savedPosition)
                countDownClock?.visibility = View.VISIBLE
            } else countDownClock?.visibility = View.GONE

        }
    }

    /**
     * This screen only reacts to music service attachment; these base-class hooks for video, the
     * bottom player and disconnects do nothing here.
     */
    override fun attachVideoService() {

    }

    override fun updateBottomPlayer() {

    }

    override fun onMusicServiceDisconnected() {

    }

    override fun onVideoServiceDisconnected() {

    }

    override fun onYoutubeServiceDisconnected() {

    }

    /**
     * Because the subscription is sticky, the latest event is delivered on registration, so the
     * background catches up on changes made while the screen was away.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun updateNewBackgroundEvent(updateBackground: UpdateBackgroundEvent) {
        updateBackground()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onLoveSong(loveSongEvent: LoveSongEvent) {
        musicService?.apply {
            if ( isFavorite()) {
                findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.icon_favorite_on)
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun stopServiceMusic(event: StopServiceEvent) {
        // Type 1 with isStop closes the screen; the sticky event is then replaced by one with
        // isStop false, so a later registration does not close the screen again.
        if (event.type == 1 && event.isStop) {
            onBackPressed()
            EventBus.getDefault().postSticky(StopServiceEvent(1, false))
        }
    }

    private fun bindNativeAd(unifiedNativeAd: NativeAd?) {
        // Guards the optional ad view, as in onCreate.
        if ( findViewById<TemplateView>(R.id.nativeAdsView) != null ) {
            findViewById<TemplateView>(R.id.nativeAdsView).setNativeAd(unifiedNativeAd)
        }
    }

    private fun updateBackground() {
        if ( findViewById<ImageView>(R.id.imgTheme) != null ) {
            // Prefers the current song's album bitmap and falls back to the application-wide
            // background bitmap.
            findViewById<ImageView>(R.id.imgTheme).setImageBitmap(if ( musicService?.albumBitmap != null) musicService?.albumBitmap else BaseApplication.getInstance().backgroundBitmap)
        }
    }

    private fun onBackClick(view : View?) {
        onBackPressed()
    }

    private fun openLyricsViewer(view: View?) {
        startActivity(Intent(this, ActivityLyricsViewer::class.java))
    }

    /**
     * Chooses add or remove from the service's isFavorite, not from the icon; with no current item
     * only the toast and icon change and the database is untouched.
     */
    private fun onFavoriteClick(view : View?) {
        musicService?.apply {
            if ( isFavorite() ) {
                showCustomToast(getString(R.string.txt_remove_song_from_favorite))
                findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.icon_favorite)
                getCurrentItem()?.apply {
                    musicDatabase.removeSong(this)
                }
            } else {
                showCustomToast(getString(R.string.txt_added_to_favorite))
                findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.icon_favorite_on)
                getCurrentItem()?.apply {
                    musicDatabase.addOrUpdateSong(this)
                }
            }
        }
    }

    private fun onPreviousClick(view: View?) {
        // The previous, next and play/pause handlers only send action strings; the playback change
        // happens wherever sendMusicAction delivers them.
        sendMusicAction("const.action_prive_music")
    }

    private fun onNextClick(view : View?) {
        sendMusicAction("const.action_next_music")
    }

    private fun onPlayPauseClick(view : View?) {
        sendMusicAction("const.action_toggle_play_music")
    }

    private fun onShuffleClick(view : View?) {
        // The stored value is read before the toggle, so the icon and toast show the new mode, and
        // the inverse of this value is then saved.
        val isShuffle = preferenceUtils.getBoolean("const.shuffle_mode")
        findViewById<ImageButton>(R.id.btnShuffle).apply {
            if ( isShuffle ) {
                setImageResource(R.drawable.icon_shuffle_off)
                showCustomToast(getString(R.string.txt_shuffle_off))
            } else {
                setImageResource(R.drawable.icon_shuffle_on)
                showCustomToast(getString(R.string.txt_shuffle))
            }
            preferenceUtils.putBoolean("const.shuffle_mode", !isShuffle)
        }
    }

    private fun onLoopClick(view : View?) {
        // Cycles 0 to 999 to 1 and back to 0; any other stored value matches no branch, so nothing
        // changes.
        val loopMode = preferenceUtils.getInt("const.loop_mode")
        findViewById<ImageButton>(R.id.btnLoop).apply {
            when(loopMode) {
                0-> {
                        setImageResource(R.drawable.icon_loop_on)
                        preferenceUtils.putInt("const.loop_mode", 999)
                        showCustomToast(getString(R.string.txt_loop_all))
                    }
                999-> {
                        setImageResource(R.drawable.icon_loop_one)
                        preferenceUtils.putInt("const.loop_mode", 1)
                        showCustomToast(getString(R.string.txt_loop_one))
                    }
                1-> {
                        setImageResource(R.drawable.icon_loop_off)
                        preferenceUtils.putInt("const.loop_mode", 0)
                        showCustomToast(getString(R.string.txt_loop_off))
                    }
            }
        }
    }

    private fun openNowPlaying(view: View) {
        startActivity(Intent(this, NowPlayingMusicActivity::class.java))
        // Replaces the default activity transition with the zoom animations.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
    }

    private fun showMoreSongSheet(it: View?) {
        // let returns null when no song is current, so moreSongSheet becomes null and the show
        // call below is skipped.
        moreSongSheet = musicService?.getCurrentItem()?.let {
            BottomSheetMoreSong(this, it, object : DialogMoreSongCallback {
                override fun onPlayNext() {
                    // Reads the current item again at tap time, because the song may have changed
                    // while the sheet was open.
                    musicService?.getCurrentItem()?.let {
                        musicService?.addNextItem(it)
                    }
                    moreSongSheet?.dismiss()
                }

                override fun onDeleteFromPlaylist() {

                }

                override fun onSetRingtone() {
                    // The editor opens from onFinished, only after the interstitial has closed.
                    AdsInterestialUtils.getInstance().showAd(this@ActivityMusicPlayer, object : AdsInterestialUtils.AdmobListener{
                        override fun onFinished() {
                            openAudioEditor(musicService?.getCurrentItem())
                            moreSongSheet?.dismiss()
                        }
                    })
                }

                override fun onShare() {
                    // Shares through the project's FileProvider only when the current item has a
                    // path; the sheet is dismissed either way.
                    musicService?.getCurrentItem()!!.path?.let {
                        FileProvider().shareFile(this@ActivityMusicPlayer.baseContext, it)
                    }
                    moreSongSheet?.dismiss()
                }

                override fun onAddToPlaylist() {
                    moreSongSheet?.dismiss()
                }

                override fun onDeleted() {

                }

                override fun onShowDetail() {
                    moreSongSheet?.dismiss()
                }


            }, false, true, musicService?.getCurrentItem(), object : OnDeleteFileRequestListener {
                // Never asked: the sheet shows the playing song, for which delete is hidden.
                override fun onDeleteFileRequest(musicItem: MusicItem) {}
            })
        }
            // Uses the fragment tag "BTSMoreSong"; it is a no-op when the sheet is null.
            moreSongSheet?.show(supportFragmentManager, "BTSMoreSong")
    }

    private fun showSleepTimerDialog(view: View?) {
        // A plain title-less dialog, centered, full width and content height, holding the timer
        // picker layout.
        Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_pick_timer)
            val window = window
            val wlp: WindowManager.LayoutParams = window!!.attributes
            wlp.gravity = Gravity.CENTER
            // Not cancelable, so back presses and taps outside leave the dialog open.
            this.setCancelable(false)
            window.attributes = wlp
            // A transparent window background leaves only the layout's own drawing visible.
            this.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            this.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // The listener gets the activity and this dialog; the safe call skips wiring if the
            // layout has no picker.
            findViewById<TimePickerView>(R.id.timePicker)?.setTimePickerListener(
                DialogTimePickerListener(0, this@ActivityMusicPlayer, this)
            )
            show()
        }
    }

    private fun hideAds(view : View) {
        findViewById<TemplateView>(R.id.nativeAdsView).apply {
            // Only acts while the ad is visible: the hide button disappears at once, and the ad
            // slides out to the right over 1000 ms without a change to its visibility property.
            if ( visibility == View.VISIBLE ) {
                this@ActivityMusicPlayer.findViewById<ImageView>(R.id.btnHideAds).visibility = View.GONE
                YoYo.with(Techniques.SlideOutRight).apply {
                    duration(1000)
                    repeat(0)
                    playOn(this@ActivityMusicPlayer.findViewById<TemplateView>(R.id.nativeAdsView))
                }
            }
        }
    }

    override fun onBackPressed() {
        // When opened from the notification, back brings up MainActivity with CLEAR_TOP and
        // SINGLE_TOP, so an existing instance is reused and the activities above it are cleared.
        // This screen is then finished.
        if ( openFromNotification ) {
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            })
            finish()
        } else super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from the lyrics and now-playing screens.
        checkStoragePermission()
    }

    override fun onStop() {
        super.onStop()
        moreSongSheet?.apply {
            if ( isVisible ) {
                // After onStop the fragment state may already be saved, and a plain dismiss would
                // then throw; this variant avoids that.
                dismissAllowingStateLoss()
            }
        }
    }

}
