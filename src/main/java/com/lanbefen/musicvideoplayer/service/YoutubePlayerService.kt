/*
 * Plays YouTube videos from a foreground service through an embedded iframe player, optionally
 * inside a draggable overlay window, and keeps a related-videos queue, a back-history and a media
 * notification in step with playback. playItem is the main entry point: it stops the other player
 * services, creates or reuses the player view, fetches stream info whose related items become the
 * queue, rebuilds the overlay and sends itself ACTION_SET_DATA_VIDEO, which sets up the
 * notification once. Player callbacks write playerState, currentPosition and duration, and the
 * bottom player, now-playing views, overlay buttons and notification read those fields. Commands
 * arrive as start intents, sticky EventBus ControlEvents, overlay clicks and audio-focus changes,
 * and mostly lead to playNext, playPrevious, togglePlayPause or releaseAndStop. onCreate must run
 * first, because it sets up the databases, audio manager and preferences that these paths
 * dereference with !!.
 */
package com.lanbefen.musicvideoplayer.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleObserver
import androidx.media.app.NotificationCompat.MediaStyle

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlayDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlaySqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.ControlEvent
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutbeDatabaseEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshYoutubeNowPlayingDataEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.ExtractorHelperUtils
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.ContextUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityYoutubePlayer
import com.lanbefen.musicvideoplayer.widget.YoutubeBottomPlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.wang.avi.AVLoadingIndicatorView

import es.dmoral.toasty.Toasty

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * The service is its own listener for audio focus, for touches on the overlay's drag area and for
 * clicks on the overlay buttons. That is why `this` is passed to requestAudioFocus and to the
 * overlay views.
 */
class YoutubePlayerService : BaseService(), AudioManager.OnAudioFocusChangeListener,
    View.OnTouchListener, View.OnClickListener, LifecycleObserver {
    /**
     * Assigned in onStartCommand's ACTION_SET_DATA_VIDEO branch and in updateNotification.
     * releaseAndStop touches it only while isInBackground is true, and that flag is set in the
     * same branch that assigns this field.
     */
    private lateinit var notificationManager: NotificationManager
    /**
     * The single pending task that hides the overlay controls. Each new schedule first removes the
     * old one, so only the latest 3000 ms timer can fire.
     */
    private var autoHideRunnable: Runnable? = null
    /**
     * Set to true once the notification channel, builder and foreground state exist. It also gates
     * the zoom button, the thumbnail re-posts, pausing on focus loss and re-showing the overlay.
     */
    var isInBackground = false
    /**
     * Set by playItem and then replaced in onStreamLoaded by an item built from the fetched stream
     * info. The notification text, the favourite lookup and the history all read it.
     */
    var currentItem: YoutubeItem? = null
    private var audioManager: AudioManager? = null
    private lateinit var broadcastControl: BroadcastYoutubeControl
    private lateinit var screenOnOffReceiver: ScreenOnOffReceiver
    /**
     * Marks that a focus loss paused playback. A later AUDIOFOCUS_GAIN resumes only when this is
     * set, so a pause the user made is not undone.
     */
    private var pausedByFocus = false
    /**
     * Non-null exactly while the overlay is attached, because removeFloatingWindow clears it.
     * togglePlayPause and onClick use it as the "overlay shown" test.
     */
    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var playerContainer: RelativeLayout? = null
    private var bottomPlayerView: YoutubeBottomPlayerView? = null

    var youTubePlayerView: YouTubePlayerView? = null
    /**
     * Stays null until the player's onReady callback stores it. Until then every ?. call on it
     * (play, pause, loadVideo) does nothing.
     */
    var youTubePlayer: YouTubePlayer?=null
    /**
     * Each now-playing view is reached through ?., so any of them may be absent.
     * updateNowPlayingUi does nothing while playPauseButton or youTubePlayerView is null.
     */
    var playPauseButton: ImageButton? = null
    var favoriteButton: ImageButton? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var seekBar: SeekBar? = null
    var currentTimeView: TextView? = null
    var durationView: TextView? = null
    var animationView: LottieAnimationView? = null

    private var muteButton: ImageButton? = null
    private var stopButton: ImageButton? = null
    private var expandButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var playPauseVideoButton: ImageButton? = null
    private var topBar: FrameLayout? = null
    private var centerControls: ConstraintLayout? = null
    private var bottomControls: ConstraintLayout? = null
    private var touchArea: ConstraintLayout? = null
    private var zoomButton: ImageView? = null
    var loadingIndicator: AVLoadingIndicatorView? = null

    /**
     * Seconds moved by one press of the forward or rewind button.
     */
    private val seekStepSeconds = 10
    /**
     * Both are whole seconds, truncated from the player's float callbacks; a report of 212.8 is
     * stored as 212.
     */
    private var duration = 0
    var currentPosition = 0
    /**
     * Tracks the mute state for the mute button toggle. The btnPlay click resets it.
     */
    private var muted = false
    private lateinit var pref: PreferenceUtils

    /**
     * Drag anchor: the window position and the raw touch point recorded at ACTION_DOWN.
     * ACTION_MOVE offsets from these.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * Last state reported by onStateChange. isPlaying is true only when it is PLAYING, so
     * BUFFERING counts as not playing.
     */
    private var playerState: PlayerConstants.PlayerState = PlayerConstants.PlayerState.UNKNOWN
    /**
     * Created with the constructing thread's looper, which for a service is the main thread. The
     * hide timers and the delayed release therefore run on the UI thread.
     */
    private var handler: Handler = Handler()
    /**
     * Related videos of the current stream. onStreamLoaded clears and refills it on each load, and
     * playNext picks its next item from it.
     */
    var playlist = ArrayList<YoutubeItem>()
    private var favoriteSqLiteHelper: YTFavoriteSqLiteHelperDatabase?=null
    private var playerListener: YouTubePlayerListener?=null
    var favoriteDatabase: YTFavoriteDatabase?=null
    /**
     * Index drawn for shuffle playback. It is only written and read inside playNext.
     */
    private var shuffleIndex = 0
    /**
     * Null until the first ACTION_SET_DATA_VIDEO builds it. updateNotification returns early
     * before that, so state changes before setup post nothing.
     */
    private var notificationBuilder: NotificationCompat.Builder?=null
    private var recentlyPlaySqLiteHelper: YTRecentlyPlaySqLiteHelperDatabase?=null
    private var recentlyPlayDatabase: YTRecentlyPlayDatabase?=null
   /**
    * Back-stack of played items. playItem pushes unless the top already has the same id, and
    * playPrevious pops.
    */
   private var history: ArrayList<YoutubeItem?> = arrayListOf()
    private val channelName = "YoutubePlayerService"
    /**
     * One id serves notify, startForeground and cancel, so all three act on the same notification.
     */
    private val notificationId = 689966
    private val channelId = "const.service.YoutubePlayerService"
    /**
     * Builds or re-shows the overlay window, and only when the saved player type is 3. On first
     * use it inflates the layout, binds the buttons and attaches the window. When an overlay
     * already exists and the service is set up, it instead re-centres the player view, resets the
     * size and position, and starts the hide timer. In both cases it starts playback if focus is
     * granted.
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    private fun setupWindowPlayer() {
        val sharedPreferences = BaseApplication.getInstance()
            .getSharedPreferences("NekoMusicVideo", MODE_PRIVATE)
        // player type 3 plays the video in a floating window
        if (sharedPreferences.getInt("youtube_type", 0) == 3) {
            // A null windowManager means no overlay is attached. playItem calls
            // removeFloatingWindow just before this, so each new item takes this branch.
            if (windowManager == null) {
                floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null)

                windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before
                // it. FLAG_NOT_FOCUSABLE keeps key input going to whatever is behind the window.
                // The window starts two thirds of the display wide, as the zoom cycle does.
                val width = windowManager!!.defaultDisplay.width / 3 * 2
                layoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams(
                        width,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                } else {
                    WindowManager.LayoutParams(
                        width,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                }

                // With gravity TOP|START set below, 0,0 puts the window in the top-left corner.
                layoutParams!!.x = 0
                layoutParams?.y = 0
                // A view can have only one parent, and addView on a view that still has one
                // throws. So the player view is detached from wherever it was, such as the
                // activity's layout.
                if (youTubePlayerView?.parent != null) {
                    (youTubePlayerView?.parent as ViewGroup).removeView(youTubePlayerView)
                }

                playerContainer = floatingView?.findViewById(R.id.markerContainer)
                touchArea = floatingView?.findViewById(R.id.touchArea)
                zoomButton = floatingView?.findViewById(R.id.btnJoyStick)

                muteButton = floatingView?.findViewById(R.id.muteButton)
                // stopButton is bound to btnExpand and expandButton to btnPlay. onClick switches
                // on those ids, so btnExpand stops the service and btnPlay opens the player
                // activity.
                stopButton = floatingView?.findViewById(R.id.btnExpand)
                expandButton = floatingView?.findViewById(R.id.btnPlay)
                forwardButton = floatingView?.findViewById(R.id.forwardButton)
                rewindButton = floatingView?.findViewById(R.id.rewindButton)
                playPauseVideoButton = floatingView?.findViewById(R.id.playPauseButton)
                topBar = floatingView?.findViewById(R.id.topBar)
                centerControls = floatingView?.findViewById(R.id.center)
                bottomControls = floatingView?.findViewById(R.id.bottom)

                playPauseVideoButton?.setOnClickListener(this)
                // Hidden on first show. The re-show branch makes it visible again.
                playPauseVideoButton?.setVisibility(View.GONE)
                rewindButton?.setOnClickListener(this)
                forwardButton?.setOnClickListener(this)
                expandButton?.setOnClickListener(this)
                stopButton?.setOnClickListener(this)
                muteButton?.setOnClickListener(this)
                zoomButton?.setOnClickListener(this)
                // Touches on this area drag the window and bring the hidden controls back; see
                // onTouch.
                touchArea?.setOnTouchListener(this)

                val playerParams =
                    RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                // The player is centred in the container and keeps its own size.
                playerContainer?.addView(youTubePlayerView, playerParams)

                layoutParams?.gravity = Gravity.TOP or Gravity.START
                windowManager?.addView(floatingView, layoutParams)
                // Starts playback only when nothing is playing yet and focus is granted. A denied
                // request leaves the video paused.
                if (!isPlaying &&
                    requestAudioFocus()
                ) {
                    youTubePlayer?.play()
                }
                youTubePlayerView?.setKeepScreenOn(true)
            } else {
                // Re-show path, used when an overlay is already attached (for example
                // ACTION_OPEN_YOUTUBE_WINDOWN_MANAGER). It needs the notification setup to have
                // happened.
                if (isInBackground && windowManager != null) {
                    floatingView?.visibility = View.VISIBLE
                    if (youTubePlayerView?.parent != null) {
                        (youTubePlayerView?.parent as ViewGroup).removeView(youTubePlayerView)
                    }

                    zoomButton?.setImageResource(R.drawable.icon_zoom_in)
                    val width = windowManager!!.defaultDisplay.width / 3 * 2

                    // Fresh params reset the window to two thirds of the display width at 0,0, so
                    // any earlier zoom or drag is lost. That is also why the zoom icon was reset
                    // to zoom-in above.
                    layoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WindowManager.LayoutParams(
                            width,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                        )
                    } else {
                        WindowManager.LayoutParams(
                            width,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                        )
                    }
                    layoutParams!!.x = 0
                    layoutParams!!.y = 0
                    val playerParams =
                        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    playerContainer?.addView(youTubePlayerView, playerParams)
                    layoutParams?.gravity = Gravity.TOP or Gravity.START
                    // Cancels any pending hide before scheduling a new one, so two timers never
                    // race.
                    if (autoHideRunnable != null) {
                        handler.removeCallbacks(autoHideRunnable!!)
                    }
                    playPauseVideoButton?.visibility = View.VISIBLE
                    // The controls are shown on re-show and hidden automatically after 3000 ms.
                    autoHideRunnable = Runnable { hideControlsOnShow() }
                    handler.postDelayed(autoHideRunnable!!, 3000)
                    // updateViewLayout, not addView, because the view is already attached to the
                    // window manager.
                    windowManager?.updateViewLayout(floatingView, layoutParams)
                    if (!isPlaying &&
                        requestAudioFocus()
                    ) {
                        youTubePlayer?.play()
                    }
                }
                youTubePlayerView?.setKeepScreenOn(true)
            }
        }
    }

    /**
     * Pushes the current item, position, duration, loading state and favourite flag into the
     * now-playing views, and hides the overlay. It is a no-op until playPauseButton and
     * youTubePlayerView exist.
     */
    fun updateNowPlayingUi() {
        if (playPauseButton == null || youTubePlayerView == null) {
            return
        }
        floatingView?.visibility = View.GONE

        // States with nothing playable yet show the spinner. Any other state hides it and sets the
        // play/pause icon from isPlaying.
        when (playerState) {
            PlayerConstants.PlayerState.BUFFERING,
            PlayerConstants.PlayerState.UNKNOWN,
            PlayerConstants.PlayerState.UNSTARTED -> setLoading(true)
            else -> {
                setLoading(false)
                updatePlayState(isPlaying)
            }
        }

        titleView?.text = currentItem?.title
        artistView?.text = currentItem?.artist
        seekBar?.progress = currentPosition
        seekBar?.max = duration
        // Positions are kept in seconds and formatted in milliseconds, so 95 becomes 95000 before
        // formatting.
        currentTimeView?.text = AppUtils.formatTime((currentPosition * 1000).toLong())
        durationView?.text = AppUtils.formatTime((duration * 1000).toLong())
        // isFavorite queries the favourite database on each read.
        favoriteButton?.setImageResource(if (isFavorite) R.drawable.icon_favorite_on else R.drawable.icon_favorite)
    }

    /**
     * Refreshes the bottom player bar and hides the overlay when a bar is attached. With no
     * current item it shows the app name in both text views and a paused state. Keep-screen-on
     * follows isPlaying either way.
     */
    fun updateBottomPlayer() {
        if (bottomPlayerView != null) {
            floatingView?.visibility = View.GONE
            bottomPlayerView?.setPlayerState(isPlaying)
            bottomPlayerView?.let {
                if (currentItem != null) {
                    (it.findCachedView(R.id.tv_title) as TextView).text = currentItem?.title
                    (it.findCachedView(R.id.tvArtist) as TextView).text = currentItem?.artist
                    (it.findCachedView(R.id.tv_title) as TextView).isSelected = true
                    (it.findCachedView(R.id.tvArtist) as TextView).isSelected = true
                } else {
                    (it.findCachedView(R.id.tv_title) as TextView).text = it.getContext().getString(R.string.app_name)
                    (it.findCachedView(R.id.tvArtist) as TextView).text = it.getContext().getString(R.string.app_name)
                    (it.findCachedView(R.id.tv_title) as TextView).isSelected = true
                    (it.findCachedView(R.id.tvArtist) as TextView).isSelected = true
                    it.setPlayerState(false)
                }
            }
            val isFavorite1 = isFavorite
            bottomPlayerView?.setFavoriteState(isFavorite1)
        }
        youTubePlayerView?.setKeepScreenOn(isPlaying)
    }

    /**
     * Read-through lookup: each access queries the favourite database for currentItem, and a
     * cursor with at least one row means favourite. It needs favoriteDatabase from onCreate, and
     * is false when there is no current item.
     */
    val isFavorite: Boolean
        get() {
            var isFavorite = false
            if (currentItem != null) {
                val query = favoriteDatabase!!.readItem(currentItem)
                isFavorite = query != null && query.count > 0
            }
            return isFavorite
        }

    /**
     * Picks and plays the next item. Shuffle, when on, takes precedence over loop mode. An empty
     * playlist only shows a toast. A loop mode other than 0 or 1 returns without playing.
     */
    fun playNext() {
        if (playlist.isEmpty()) {
            showToast(getString(R.string.txt_no_related_playlists))
            return
        }
        val item: YoutubeItem
        if (pref.getBoolean("SHUFFLE_MODE_YOUTUBE")) {
            // The expression reduces to nextInt(playlist.size): with 5 items the index is 0 to 4.
            // Repeats are possible.
            shuffleIndex = Random().nextInt(playlist.size - 1 - 0 + 1) + 0
            item = playlist[shuffleIndex]
            currentItem = item
            if (currentItem == null) {
                return
            }
        } else {
            // loop mode 0 continues with the first related video, 1 repeats the current one
            val loopMode = pref.getInt("LOOP_MODE_YOUTUBE")
            // Mode 0 always takes playlist[0]. onStreamLoaded refills the playlist for each new
            // video, so repeated calls follow a chain of first related videos.
            if (loopMode == 0) {
                setLoading(true)
                item = playlist[0]
                currentItem = item
                if (currentItem == null) {
                    return
                }
            } else {
                if (loopMode != 1) {
                    return
                }
                // Mode 1 replays the current item through playItem, which reloads it from the
                // start.
                item = if (currentItem != null) {
                    currentItem!!
                } else {
                    return
                }
            }
        }
        playItem(item)
    }

    /**
     * Starts playback of an item. It stops the music and video services, loads the video into the
     * single player (creating it on the first call), fetches stream info for the related queue,
     * rebuilds the overlay, triggers notification setup, opens the player activity and records
     * history. A null item or null videoId skips loading and fetching, but the window,
     * notification, activity and history steps still run.
     */
    fun playItem(item: YoutubeItem?) {
        // The other two player services are told to stop through start intents carrying their stop
        // actions, so only this player is heard.
        val intents = Intent(this, MusicPlayerService::class.java)
        intents.action = "const.action_stop"
        startService(intents)
        val intent = Intent(this, VideoPlayerService::class.java)
        intent.action = "ACTION_STOP_SERVICE_VIDEO"
        startService(intent)

        // The spinner stays until onStateChange reports a state that clears it.
        setLoading(true)
        currentItem = item
        val videoId = item?.videoId
        if (videoId != null) {
            // The view is created lazily once. Its onReady loads the videoId captured at creation
            // time, and later items go to the else branch instead.
            if (youTubePlayerView == null) {
                youTubePlayerView = YouTubePlayerView(applicationContext)
                // Automatic initialisation is turned off so that the explicit initialize call
                // below is the one that starts the player.
                youTubePlayerView?.enableAutomaticInitialization = false

                val sharedPreferences = BaseApplication.getInstance()
                    .getSharedPreferences("NekoMusicVideo", MODE_PRIVATE)
                // Background playback is enabled only for player type 3, the overlay mode.
                if (sharedPreferences.getInt("youtube_type", 0) == 3) {
                    youTubePlayerView?.enableBackgroundPlayback(true)
                } else {
                    youTubePlayerView?.enableBackgroundPlayback(false)
                }

                playerListener = object : YouTubePlayerListener {
                    override fun onApiChange(youTubePlayer: YouTubePlayer) {}

                    // Updates currentPosition on each player tick. The forward and rewind buttons
                    // seek relative to this value.
                    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                        currentPosition = second.toInt()


                        val currentPosition: Int = currentPosition
                        if (seekBar != null) {
                            seekBar?.progress = currentPosition
                            currentTimeView?.text =
                                AppUtils.formatTime((currentPosition * 1000).toLong())
                        }
                    }

                    // Any player error only shows a generic error toast. Playback state is left
                    // unchanged.
                    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
                        Toasty.error(
                            this@YoutubePlayerService,
                            getString(R.string.txt_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onPlaybackQualityChange(
                        youTubePlayer: YouTubePlayer,
                        playbackQuality: PlaybackQuality
                    ) {
                    }

                    override fun onPlaybackRateChange(
                        youTubePlayer: YouTubePlayer,
                        playbackRate: PlaybackRate
                    ) {
                    }

                    // Stores the player for the rest of the service and starts the first video at
                    // 0 s.
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        bottomPlayerView?.setVisibility(View.VISIBLE)
                        this@YoutubePlayerService.youTubePlayer = youTubePlayer
                        youTubePlayer.loadVideo(videoId, 0f)
                    }

                    // Records the state, adjusts the spinner and icons, and reposts the
                    // notification after every state change.
                    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
                        playerState = state
                        when (state) {
                            PlayerState.BUFFERING, PlayerState.UNKNOWN -> setLoading(true)
                            PlayerState.UNSTARTED -> setLoading(false)
                            PlayerState.PAUSED -> updatePlayState(false)
                            PlayerState.PLAYING -> {
                                setLoading(false)
                                updatePlayState(true)
                            }

                            // At the end of a video, loop mode 1 restarts the same video at 0 s if
                            // focus is granted. Otherwise playNext chooses the next one.
                            PlayerState.ENDED -> {
                                val loop =
                                    pref.getInt("LOOP_MODE_YOUTUBE")
                                if (loop == 1) {
                                    youTubePlayer.seekTo(0f)
                                    if (requestAudioFocus()) {
                                        youTubePlayer.play()
                                    }
                                } else {
                                    playNext()
                                }
                            }

                            // A cued video is started once focus is granted.
                            PlayerState.VIDEO_CUED -> {
                                if (requestAudioFocus()) {
                                    youTubePlayer.play()
                                }
                            }
                        }
                        updateNotification()
                    }

                    // Stores the duration in whole seconds and updates the seek bar maximum and
                    // the duration label.
                    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
                        this@YoutubePlayerService.duration = duration.toInt()
                        val duration: Int = this@YoutubePlayerService.duration
                        if (seekBar != null) {
                            seekBar?.max = duration
                            durationView?.text =
                                AppUtils.formatTime((this@YoutubePlayerService.duration * 1000).toLong())
                        }
                    }

                    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}
                    override fun onVideoLoadedFraction(
                        youTubePlayer: YouTubePlayer,
                        loadedFraction: Float
                    ) {
                    }
                }
                // The iframe's own controls are off because the layout inflated next supplies the
                // UI.
                val playerOptions = IFramePlayerOptions.Builder()
                    .controls(0)
                    .rel(0)
                    .ivLoadPolicy(0)
                    .ccLoadPolicy(1)
                    .build()
                youTubePlayerView?.inflateCustomPlayerUi(R.layout.custom_player_ui_ytb)
                // initialize needs the listener; playerListener was just assigned, so the !!
                // holds.
                youTubePlayerView?.initialize(playerListener!!, playerOptions)
            } else {
                // Reuses the player for later items. If onReady has not fired yet, youTubePlayer
                // is null and this call is skipped.
                youTubePlayer?.loadVideo(videoId, 0f)
                youTubePlayerView?.setKeepScreenOn(true)
            }
            val url = "https://www.youtube.com/watch?v=" + videoId

            ExtractorHelperUtils.setServiceId(ServiceList.YouTube.serviceId)
            val type = InfoItem.InfoType.STREAM

            // fromCallable defers the network request until subscription, so it runs on the io
            // scheduler.
            val loadFromNetwork = Single.fromCallable {
                ExtractorHelperUtils.getStreamInfo(ServiceList.YouTube.serviceId, url)
            }
            ExtractorHelperUtils.setServiceId(ServiceList.YouTube.serviceId)
            // A successful network load is passed to onInfoLoaded before it reaches the
            // subscriber.
            val loadAndCache = loadFromNetwork.doOnSuccess { info -> ExtractorHelperUtils.onInfoLoaded(info) }
            ExtractorHelperUtils.setServiceId(ServiceList.YouTube.serviceId)
            // cached info is used first, the network only when the cache has nothing
            Maybe.concat(
                Maybe.defer { ExtractorHelperUtils.loadFromCache(ServiceList.YouTube.serviceId, url, type) },
                loadAndCache.toMaybe()
            ).firstElement().toSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent { info, error -> onLoadComplete(info, error) }
                .subscribe({ info -> onStreamLoaded(info) }, { error -> onLoadError(error) })
            // The views are refreshed at once with the item as given. onStreamLoaded refreshes
            // them again when the fetch completes.
            updateNowPlayingUi()
            updateBottomPlayer()
        }
        // The overlay is torn down and rebuilt for every item, which re-parents the player view
        // each time.
        removeFloatingWindow()
        setupWindowPlayer()
        // Only the first ACTION_SET_DATA_VIDEO in a run builds the notification. Later ones return
        // early because isInBackground is already true.
        val setDataIntent = Intent(this, YoutubePlayerService::class.java)
        setDataIntent.action = "ACTION_SET_DATA_VIDEO"
        startService(setDataIntent)
        // The player activity is opened on every play, including plays started from the
        // notification or by playNext.
        openMainActivity(this)
        // Consecutive plays of the same id are not pushed twice. The comparison uses toString
        // forms, so two null ids also count as equal.
        if (history.size > 0) {
            if (history.lastOrNull()?.videoId.toString() == currentItem?.videoId.toString()) {
                return
            }
        }
        history.add(currentItem)
    }

    private fun onLoadComplete(info: StreamInfo?, error: Throwable?) {

    }

    private fun onLoadError(error: Throwable) {

    }

    /**
     * Handles fetched stream info on the main thread. It replaces currentItem with one built from
     * the info, moves it to the top of the recently-played table, and rebuilds the related-videos
     * playlist. Then it refreshes the bottom bar, the now-playing views and the notification.
     */
    private fun onStreamLoaded(info: StreamInfo?) {
        // The playlist is emptied first. If the info has no audio streams it stays empty, and
        // playNext then only shows its toast.
        playlist.clear()
        val similarInfo: List<InfoItem>? = info?.relatedItems
        val youtubeItem = YoutubeItem(
            null, info?.id, info?.url, info?.name,
            info?.duration, info?.thumbnailUrl, info?.uploaderName
        )
        // History gets this item only when no current item was set. playItem normally sets one
        // first, so it has already pushed.
        if (currentItem == null) {
            history.add(youtubeItem)
        }
        currentItem = youtubeItem

        // Delete-then-insert keeps one row per video and moves a replayed video to the newest
        // position.
        val cursor = recentlyPlayDatabase!!.readItem(youtubeItem)
        if (cursor != null && cursor.count > 0) {
            recentlyPlayDatabase!!.delete(youtubeItem.videoId.toString())
        }
        recentlyPlayDatabase!!.insert(youtubeItem)
        // A sticky post lets subscribers that register later still receive the refresh.
        EventBus.getDefault().postSticky(RefreshYoutbeDatabaseEvent(false, true))
        val audioStreams = info?.audioStreams
        if (audioStreams != null && !audioStreams.isEmpty()) {
            for (i in similarInfo!!.indices) {
                // Only stream entries become queue items; other related info types are skipped.
                if (similarInfo[i] !is StreamInfoItem) {
                    continue
                }
                val relatedItem = similarInfo[i] as StreamInfoItem
                val url = relatedItem.url
                val title = relatedItem.name
                val idAuthor = relatedItem.uploaderName
                // Related durations are scaled by 1000, so 215 becomes 215000.
                val duration = relatedItem.duration * 1000
                val urlThumb = relatedItem.thumbnailUrl
                val id = url.replace("https://m.youtube.com/watch?v=", "")
                    .replace("https://www.youtube.com/watch?v=", "")
                val relatedYoutubeItem = YoutubeItem(
                    null, id, url, title, duration, urlThumb,
                    idAuthor
                )
                playlist.add(relatedYoutubeItem)
            }
            EventBus.getDefault().postSticky(RefreshYoutubeNowPlayingDataEvent(playlist))
        }
        updateBottomPlayer()
        updateNowPlayingUi()
        updateNotification()
    }


    /**
     * Steps back in history. With [A,B,C], C is popped and B becomes current. playItem(B) then
     * finds B on top and does not push it again, leaving [A,B]. With one entry it replays that
     * entry and shows a toast. With an empty history currentItem becomes null and the method
     * returns before playing.
     */
    fun playPrevious() {
        setLoading(true)
        if (history.size == 1) {
            currentItem = history.lastOrNull()
            showToast(getString(R.string.txt_first_video))
        } else {
            history.removeLastOrNull()
            currentItem = history.lastOrNull()
        }
        playItem(currentItem ?: return)
    }

    /**
     * Detaches the overlay if attached. The player view is removed from its container first so it
     * can be attached elsewhere later. Clearing windowManager marks the overlay as gone.
     */
    private fun removeFloatingWindow() {
        if (windowManager != null) {
            if (youTubePlayerView?.parent != null) {
                (youTubePlayerView?.parent as ViewGroup).removeView(youTubePlayerView)
            }

            windowManager?.removeView(floatingView)
            windowManager = null
            floatingView = null
        }
    }

    /**
     * Reposts the notification with the current title and artist. It becomes a foreground
     * notification while playing and a dismissible one while paused. Then it loads the thumbnail
     * asynchronously and reposts with it. It does nothing until onStartCommand has built
     * notificationBuilder.
     */
    @SuppressLint("RestrictedApi")
    fun updateNotification() {
        if (notificationBuilder == null) {
            return
        }

        // Without a current item, placeholder strings fill the title and text.
        val songName = if (currentItem != null) currentItem!!.title.toString() else getString(R.string.txt_songss)
        val artistName = if (currentItem != null) currentItem!!.artist.toString() else getString(R.string.txt_title_artists)
        notificationBuilder?.setContentTitle(songName)
        notificationBuilder?.setContentText(artistName)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // While playing the notification is ongoing and the service is foreground. When paused,
        // stopForeground(false) leaves foreground but keeps the notification posted, and it is
        // then reposted as not ongoing.
        if (isPlaying) {
            notificationBuilder?.setOngoing(true)
            notificationManager.notify(notificationId, notificationBuilder?.build())
            startForeground(notificationId, notificationBuilder!!.build())
        } else {
            notificationBuilder?.setOngoing(false)
            stopForeground(false)
            notificationManager.notify(notificationId, notificationBuilder?.build())
        }
        // Captured so the Glide callbacks can reach the service's resources.
        val service = this
        // The thumbnail loads asynchronously. The notification is posted again with it, or with
        // the app's default icon on failure; a load that ends after the stop posts nothing.
        GlideApp.with(this)
            .asBitmap()
            .load(currentItem?.urlThumb)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (!isInBackground) return
                    val defaultWallpaper =
                        BitmapFactory.decodeResource(service.resources, R.drawable.icon_youtube)
                    notificationBuilder?.setLargeIcon(defaultWallpaper)
                    notificationManager.notify(notificationId, notificationBuilder?.build())
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (!isInBackground) return
                    notificationBuilder?.setLargeIcon(resource)
                    notificationManager.notify(notificationId, notificationBuilder?.build())
                }
            })
    }

    /**
     * Pauses when playing. Otherwise it asks for focus and resumes only if the overlay exists or
     * the app is in the foreground. When neither holds, focus may be granted but play is not
     * called. It always reposts the notification.
     */
    private fun togglePlayPause() {
        val isPlaying = isPlaying
        if (isPlaying) {
            youTubePlayerView?.setKeepScreenOn(false)
            youTubePlayer?.pause()
        } else {
            if (requestAudioFocus()) {
                if (windowManager != null) {
                    youTubePlayer?.play()
                    youTubePlayerView?.setKeepScreenOn(true)
                } else {
                    val baseApplication = BaseApplication.instance
                    if (baseApplication != null && baseApplication.isForeground) {
                        youTubePlayer?.play()
                        youTubePlayerView?.setKeepScreenOn(true)
                    }
                }
            }
        }
        updateNotification()
    }

    /**
     * Dispatches overlay button clicks by view id. The zoom button acts only after notification
     * setup and while the overlay exists.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnJoyStick -> {
                if (!isInBackground) {
                    return
                }
                if (windowManager != null) {
                    val display = windowManager!!.defaultDisplay
                    val width = layoutParams?.width
                    val maxWidth = display.width / 3 * 2
                    // The zoom button cycles the window width through two thirds, three quarters
                    // and the full display width. On a 1080 px display that is 720 → 810 → 1080 →
                    // 720. Any other width falls back to two thirds.
                    if (width == maxWidth) {
                        layoutParams?.width = display.width / 4 * 3
                        zoomButton?.setImageResource(R.drawable.icon_zoom_in)
                    } else {
                        if (width == display.width / 4 * 3) {
                            layoutParams?.width = display.width
                            zoomButton?.setImageResource(R.drawable.icon_zoom_out)

                        } else {
                            layoutParams?.width = display.width / 3 * 2
                            zoomButton?.setImageResource(R.drawable.icon_zoom_in)
                        }

                    }
                    val y = layoutParams?.y
                    val x = layoutParams?.x
                    layoutParams?.y = (y!!)
                    layoutParams?.x = (x!!)
                    layoutParams?.gravity = (Gravity.TOP or Gravity.START)
                    if (windowManager == null) {
                        return
                    }
                    // Applies the new width, keeping the current position and top-left gravity.
                    windowManager!!.updateViewLayout(floatingView, layoutParams)
                }
            }

            R.id.playPauseButton -> {
                togglePlayPause()
            }

            // Stops through a start intent, so the click follows the same
            // pause-then-delayed-release path as other stop requests.
            R.id.btnExpand -> {
                val intent = Intent(this, YoutubePlayerService::class.java)
                intent.action = "youtubeAction.STOP_SERVICE"
                startService(intent)
            }

            // Leaving the overlay for the activity first clears the mute so sound is back there.
            R.id.btnPlay -> {
                if (muted) {
                    muted = false
                    youTubePlayer?.unMute()
                    muteButton?.setImageResource(R.drawable.ic_vol_unmute)
                }
                openMainActivity(this)
            }

            // Toggles mute only once the player is ready, and swaps the icon to match.
            R.id.muteButton -> {
                if (youTubePlayer != null) {
                    if (muted) {
                        muted = false
                        youTubePlayer!!.unMute()
                        muteButton?.setImageResource(R.drawable.ic_vol_unmute)
                    } else {
                        muted = true
                        youTubePlayer!!.mute()
                        muteButton?.setImageResource(R.drawable.ic_vol_mute)
                    }
                }
            }

            // Seeks relative to the last reported second: at 30 s forward seeks to 40.
            // currentPosition is updated right away, so quick taps add up before the next tick.
            R.id.forwardButton -> {
                if (youTubePlayer == null) return
                currentPosition += seekStepSeconds
                youTubePlayer!!.seekTo(currentPosition.toFloat())
            }

            // This method does not clamp the value: from 4 s, rewind seeks to -6.
            R.id.rewindButton -> {
                if (youTubePlayer == null) return
                currentPosition -= seekStepSeconds
                youTubePlayer!!.seekTo(currentPosition.toFloat())
            }
        }
    }

    /**
     * Prepares everything the command paths dereference: the locale, audio manager, favourite and
     * recently-played databases, the broadcast receivers and the preferences. EventBus
     * registration comes only after these.
     */
    override fun onCreate() {
        ContextUtils.updateLocale(this)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        favoriteSqLiteHelper = YTFavoriteSqLiteHelperDatabase(this)
        favoriteDatabase = YTFavoriteDatabase(favoriteSqLiteHelper as YTFavoriteSqLiteHelperDatabase)

        recentlyPlaySqLiteHelper = YTRecentlyPlaySqLiteHelperDatabase(this)
         recentlyPlayDatabase = YTRecentlyPlayDatabase(recentlyPlaySqLiteHelper as YTRecentlyPlaySqLiteHelperDatabase)


        broadcastControl = BroadcastYoutubeControl()
        screenOnOffReceiver = ScreenOnOffReceiver()
        // The control receiver listens for the four youtubeAction strings, including the one the
        // notification's Close action broadcasts.
        val actionYoutubeFilter = IntentFilter()
        actionYoutubeFilter.addAction("youtubeAction.NEXT")
        actionYoutubeFilter.addAction("youtubeAction.STOP_SERVICE")
        actionYoutubeFilter.addAction("youtubeAction.PRIVE")
        actionYoutubeFilter.addAction("youtubeAction.TONGGLE_PLAY")

        registerReceiver(broadcastControl, actionYoutubeFilter)
        val actionScreenOnOffReceiver = IntentFilter()
        actionScreenOnOffReceiver.addAction(Intent.ACTION_SCREEN_ON)
        actionScreenOnOffReceiver.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenOnOffReceiver, actionScreenOnOffReceiver)
        pref = PreferenceUtils()
        // Registered last: a sticky ControlEvent delivered now already finds pref set.
        EventBus.getDefault().register(this)
        // super.onCreate runs after this class's setup.
        super.onCreate()
    }

    /**
     * Clears the setup flag and unregisters both receivers and the EventBus subscription that
     * onCreate registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        isInBackground = false
        unregisterReceiver(screenOnOffReceiver)
        unregisterReceiver(broadcastControl)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky subscription: on registration EventBus delivers the most recent ControlEvent posted
     * as sticky, so an event posted before this service registered is still handled once it does.
     * Later events arrive on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ControlEvent) {
        when (event.action) {
            "youtubeAction.NEXT" -> {
                playNext()
            }

            "youtubeAction.PRIVE" -> {
                playPrevious()
            }

            "youtubeAction.TONGGLE_PLAY" -> {
                togglePlayPause()
            }

            "youtubeAction.STOP_SERVICE" -> {
                // Routes the stop through onStartCommand, so it shares the pause and delayed
                // release used by the other stop paths.
                val intent = Intent(this, YoutubePlayerService::class.java)
                intent.action = "youtubeAction.STOP_SERVICE"
                startService(intent)
                return
            }

            "youtubeAction.SCREEN_OFF" -> {
                // Screen-off pauses only if something is playing; a paused player is left as is.
                if (!isPlaying) {
                    return
                }
                togglePlayPause()
            }

            "youtubeAction.SCREEN_ON" -> {
                // On screen-on, a warning toast is shown only when the service is set up.
                if (isInBackground) {
                    Toasty.warning(
                        this,
                        getString(R.string.txt_not_allow_play_in_background),
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }
        }
    }

    /**
     * Handles start intents. ACTION_SET_DATA_VIDEO sets up the channel, builder and foreground
     * state once. Other actions re-show the overlay, stop, toggle, or go to the next or previous
     * item. A null intent or action, or an unknown action, does nothing, and START_NOT_STICKY
     * stops the system from restarting the service with a null intent after it is killed.
     */
    @SuppressLint("RestrictedApi")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val intentAction = intent?.action
        if (intent == null || intentAction == null) return START_NOT_STICKY

        if (intentAction == "ACTION_SET_DATA_VIDEO") {
            // isInBackground marks that the channel, notification and foreground state are set up.
            // It is cleared in releaseAndStop and onDestroy.
            if (isInBackground) return START_NOT_STICKY
            isInBackground = true
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW channel for the playback notification, created only on API 26
                // and above where channels exist.
                val notificationChannel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                )
                notificationChannel.enableVibration(false)
                notificationChannel.enableLights(true)
                notificationChannel.setShowBadge(false)
                notificationChannel.lightColor = Color.GREEN
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(notificationChannel)
            }
            // Close broadcasts "youtubeAction.STOP_SERVICE", one of the actions in the filter
            // registered in onCreate.
            val actionClose = Intent("youtubeAction.STOP_SERVICE")
            val openMainActivity = Intent(applicationContext, ActivityYoutubePlayer::class.java)
            openMainActivity.action = "const.action_openmain"
            openMainActivity.putExtra("const.open_from_notifycation", true)
            // SINGLE_TOP with CLEAR_TOP reuses an existing player activity instead of stacking a
            // new one.
            openMainActivity.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntentOpenApp: PendingIntent
            // From API 23, FLAG_IMMUTABLE is added to both pending intents; older versions get the
            // plain flags.
            val pendingIntentClose: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentOpenApp = PendingIntent.getActivity(
                    this,
                    0,
                    openMainActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                PendingIntent.getBroadcast(
                    this,
                    0,
                    actionClose,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                pendingIntentOpenApp = PendingIntent.getActivity(
                    this,
                    0,
                    openMainActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
                PendingIntent.getBroadcast(
                    this,
                    0,
                    actionClose,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            val songName = if (currentItem != null) currentItem!!.title.toString() else getString(R.string.txt_songss)
            val artistName = if (currentItem != null) currentItem!!.artist.toString() else getString(R.string.txt_title_artists)
            // The constructor receives channelName, but setChannelId below replaces it with
            // channelId, the id the channel was created with.
            notificationBuilder = NotificationCompat.Builder(applicationContext, channelName)
                .setSmallIcon(R.drawable.logo)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(songName).setContentText(artistName)
                .setChannelId(channelId).setOngoing(true)
                .setTicker(getString(R.string.txt_now_playing))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntentOpenApp)
                .addAction(R.drawable.ic_notify_close, "Close", pendingIntentClose)
                .setStyle(MediaStyle().setMediaSession(null))
            // Now that the builder exists, this posts the first notification with the current item
            // and play state.
            updateNotification()
            // The service enters the foreground here whether or not playback has started.
            startForeground(notificationId, notificationBuilder?.build())
        } else if (intentAction == "ACTION_OPEN_YOUTUBE_WINDOWN_MANAGER") {
            // The overlay is re-shown only when the notification is set up and a video is playing.
            if (isInBackground && isPlaying) {
                setupWindowPlayer()
            }
        } else if (intentAction == "youtubeAction.STOP_SERVICE") {
            if (isPlaying) {
                togglePlayPause()
            }

            // Pausing first and releasing 500 ms later on the main thread lets the pause take
            // effect before the player is released.
            Handler().postDelayed({ this@YoutubePlayerService.releaseAndStop() }, 500)
        } else if (intentAction == "youtubeAction.TONGGLE_PLAY") {
            togglePlayPause()
        } else if (intentAction == "youtubeAction.NEXT") {
            playNext()
        } else if (intentAction == "youtubeAction.PRIVE") {
            playPrevious()
        }
        return START_NOT_STICKY
    }

    @SuppressLint("ClickableViewAccessibility")
    override
    /**
     * Drives the overlay's drag area. A press shows hidden controls and records the anchor. A move
     * shifts the window by the finger's travel. A release schedules the controls to hide after
     * 3000 ms. Any other action is not consumed.
     */
    fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (topBar?.visibility == View.GONE) {
                    animateTopBar(true)
                    animateBottomControls(true)
                    animateCenterControls(true)
                }
                // Anchors the drag at the window's current x and y and the raw screen point of the
                // press.
                initialX = layoutParams!!.x
                initialY = layoutParams!!.y
                initialTouchX = event!!.rawX
                initialTouchY = event.rawY
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (autoHideRunnable != null) {
                    handler.removeCallbacks(autoHideRunnable!!)
                }
                autoHideRunnable = Runnable { hideControlsAfterDelay() }
                handler.postDelayed(autoHideRunnable!!, 3000)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val display = windowManager?.defaultDisplay

                // A full-width window moves only vertically. Otherwise x follows the finger: from
                // x=100 with a press at 300, a move to 350 gives x=150.
                if (layoutParams?.width != display?.width) {
                    layoutParams?.x = initialX + (event!!.rawX - initialTouchX).toInt()
                }
                layoutParams?.y = initialY + (event!!.rawY - initialTouchY).toInt()
                if (windowManager != null && floatingView != null) {
                    windowManager!!.updateViewLayout(floatingView, layoutParams)
                }
                return true
            }

            else -> {
                return false
            }
        }
    }

    /**
     * True only in PLAYING. Buffering, paused, cued and ended all count as not playing.
     */
    val isPlaying: Boolean
        get() = playerState == PlayerState.PLAYING


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context; the
     * application context starts it.
     */
    fun openMainActivity(context: Context) {
        val intent = Intent(context, ActivityYoutubePlayer::class.java)
        intent.putExtra("const.open_from_notifycation", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        this.application.startActivity(intent)
    }

    /**
     * Requests lasting focus (AUDIOFOCUS_GAIN) on STREAM_MUSIC. Returns true only when it is
     * granted.
     */
    private fun requestAudioFocus(): Boolean {
        val result = audioManager!!.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Swaps the spinner and the play button. INVISIBLE keeps the button's layout space so nothing
     * shifts.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            loadingIndicator?.visibility = View.VISIBLE
            playPauseButton?.visibility = View.INVISIBLE
        } else {
            loadingIndicator?.visibility = View.INVISIBLE
            playPauseButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the play/pause icons on the now-playing and overlay buttons and on the bottom bar, then
     * reposts the notification.
     */
    fun updatePlayState(playing: Boolean) {
        if (playing) {
            playPauseButton?.setImageResource(R.drawable.icon_pause_big)
            playPauseVideoButton?.setImageResource(R.drawable.icon_pause_video)
        } else {
            playPauseButton?.setImageResource(R.drawable.icon_play_big)
            playPauseVideoButton?.setImageResource(R.drawable.icon_play_video)
        }
        bottomPlayerView?.setPlayerState(playing)
        updateNotification()
    }


    /**
     * Shuts playback down fully: it clears the queue and history, releases the player, removes the
     * overlay, hides the bottom bar, tears down the notification, posts a sticky StopServiceEvent
     * and stops the service.
     */
    private fun releaseAndStop() {
        playlist.clear()
        history.clear()
        // The fields are cleared after release, so the next playItem creates and initialises a
        // fresh player view.
        if (youTubePlayerView != null) {
            youTubePlayerView!!.release()
            youTubePlayerView = null
            youTubePlayer = null
        }
        youTubePlayerView?.setKeepScreenOn(false)
        removeFloatingWindow()
        bottomPlayerView?.setVisibility(View.GONE)
        // The notification exists only when isInBackground is set. API 29 and up deletes the channel
        // and leaves the foreground. API 26–28 only deletes the channel. Older versions only leave
        // the foreground. All versions then cancel the notification.
        if (isInBackground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    notificationManager.deleteNotificationChannel(channelId)
                } catch (ignored: Exception) {
                }
                stopForeground(true)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    notificationManager.deleteNotificationChannel(channelId)
                } catch (ignored: Exception) {
                }
            } else {
                stopForeground(true)
            }
            notificationManager.cancel(notificationId)
        }
        isInBackground = false
        // Posted sticky so a subscriber registering after the stop still receives it.
        EventBus.getDefault().postSticky(StopServiceEvent(2, true))
        stopSelf()
    }

    /**
     * Slides the bottom controls in or out. Showing sets VISIBLE when the animation starts, and
     * hiding sets GONE only when it ends, so the view stays visible for the whole animation.
     * animateCenterControls and animateTopBar follow the same pattern.
     */
    private fun animateBottomControls(show: Boolean) {
        val animation: Animation = if (show) {
            AnimationUtils.loadAnimation(this, R.anim.tsl_show_bottom)
                .apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            bottomControls?.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                        }
                    })
                }
        } else {
            AnimationUtils.loadAnimation(this, R.anim.tsl_hide_bottom)
                .apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            bottomControls?.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }

        }
        bottomControls?.startAnimation(animation)
    }

    /**
     * Fades the centre controls in or out, with visibility changed at the start for showing and at
     * the end for hiding.
     */
    private fun animateCenterControls(show: Boolean) {
        val animation: Animation = if (show) {
            AnimationUtils.loadAnimation(this, R.anim.tsl_alpha_visible)
                .apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            centerControls?.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation?) {}
                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }

        } else {
            AnimationUtils.loadAnimation(this, R.anim.tsl_alpha_gone).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        centerControls?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
            }
        }
        centerControls?.startAnimation(animation)
    }

    /**
     * Slides the top bar in or out. onTouch tests this bar's GONE state to decide whether the
     * controls need showing.
     */
    private fun animateTopBar(show: Boolean) {
        val animation: Animation = if (show) {
            AnimationUtils.loadAnimation(this, R.anim.tsl_show_top)
                .apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            topBar?.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animation?) {}
                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }
        } else {
            AnimationUtils.loadAnimation(this, R.anim.tsl_hide_top)
                .apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            topBar?.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                }

        }
        topBar?.startAnimation(animation)
    }


    /**
     * Maps focus changes to play or pause. GAIN resumes only if a focus loss paused playback and
     * nothing is playing now, and then clears the flag. LOSS and LOSS_TRANSIENT pause a playing,
     * set-up service and set pausedByFocus. Any other change, such as a duck request, pauses when
     * playing but leaves the flag unset, so a later GAIN does not resume it.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (!pausedByFocus || isPlaying) {
                    return
                }
                pausedByFocus = false
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                if (isInBackground && isPlaying) {
                    togglePlayPause()
                    pausedByFocus = true
                }
                return
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (!isInBackground || !isPlaying) {
                    return
                }
                pausedByFocus = true
            }

            else -> {
                if (!isPlaying) {
                    return
                }
            }
        }
        togglePlayPause()
    }

    /**
     * Hides all three control groups; onTouch schedules this 3000 ms after a release.
     */
    private fun hideControlsAfterDelay() {
        animateTopBar(false)
        animateBottomControls(false)
        animateCenterControls(false)
    }

    /**
     * Same hiding as hideControlsAfterDelay; setupWindowPlayer schedules it when the overlay is
     * re-shown.
     */
    private fun hideControlsOnShow() {
        animateTopBar(false)
        animateBottomControls(false)
        animateCenterControls(false)
    }


    /**
     * Every bind gets the same binder, which hands out this service instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Exposes the service itself, so a client in the same process can call its public methods
     * directly.
     */
    inner class YoutubeServiceBinder : Binder() {
        val service: YoutubePlayerService
            get() = this@YoutubePlayerService
    }

    private val binder: IBinder = YoutubeServiceBinder()

    /**
     * Attaches the bottom bar and fills it from the current state at once. The overlay is hidden
     * and keep-screen-on follows playback.
     */
    fun setBottomPlayerView(player: YoutubeBottomPlayerView) {
        this.bottomPlayerView = player
        updateBottomPlayer()
        floatingView?.visibility = View.GONE
        youTubePlayerView?.setKeepScreenOn(isPlaying)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onLoveSong(item: LoveSongEvent) {

    }
}
