/*
 * Plays a queue of local video files with an ExoPlayer instance and keeps three surfaces in step:
 * the full-screen controller, a bottom mini-player and an optional floating overlay window.
 * Playback commands arrive as start intents, sticky EventBus ControlEvents, notification buttons
 * and overlay clicks, and end in togglePlayback, playNext, playPrevious or a stop request sent
 * back through onStartCommand. playVideoList fills the queue and sends the ACTION_SET_DATA_VIDEO
 * start, which builds the media notification once and makes the service foreground; preparePlayer
 * then rebuilds the player for currentIndex. A SleepTimer can pause playback when it runs out, and
 * a self-rescheduling runnable pushes position and duration into the controller once per second
 * while playing.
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
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.ChangeStatusPlayVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.ControlEvent
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.ContextUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityVideoPlayer
import com.lanbefen.musicvideoplayer.widget.CustomPlayerController
import com.lanbefen.musicvideoplayer.widget.VideoBottomPlayerView
import com.lanbefen.musicvideoplayer.widget.fliptimerviewlibrary.CountDownClock

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File
import java.util.ArrayList

class VideoPlayerService : BaseService(), AudioManager.OnAudioFocusChangeListener, Player.Listener, View.OnClickListener,
    View.OnTouchListener {

    private val channelName: CharSequence = "VideoPlayerService"
    /**
     * The same id is used by notify, startForeground and cancel, so each call targets the one
     * playback notification.
     */
    val notificationId: Int = 868668
    /**
     * Used to create the channel in playVideoList, build the notification and delete the channel
     * on stop.
     */
    private val channelId = "const.service.VideoPlayerService"
    private val binder = VideoServiceBinder()
    /**
     * Play order of the current session; playVideoList replaces it and the stop branch of
     * onStartCommand empties it.
     */
    val videoQueue = ArrayList<VideoItem>()

    private lateinit var pref: PreferenceUtils
    private lateinit var favoriteVideoSqLiteHelper: FavoriteVideoSqLiteHelperDatabase
    private lateinit var favoriteVideoDao: FavoriteVideoDatabase
    private lateinit var broadcastControl: BroadcastVideoControl

    /**
     * Index of the loaded video in videoQueue. getCurrentVideo, updateNotification and
     * preparePlayer read it without a bounds check, so while the queue is non-empty it must stay
     * between 0 and size minus one.
     */
    var currentIndex = 0
    /**
     * Created once by the ACTION_SET_DATA_VIDEO start; while it is null, updateNotification does
     * nothing.
     */
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set by the first ACTION_SET_DATA_VIDEO start and cleared by stop or destroy; it gates the
     * notification build, the focus-loss pause and the second branch of showFloatingPlayer.
     */
    @JvmField
    var isForeground = false

    /**
     * Built anew for each video by preparePlayer and nulled by releasePlayer; togglePlayback,
     * setupPlayerView, updateBottomPlayer and the play-state part of updateNotification skip their
     * work while it is null.
     */
    var player: SimpleExoPlayer? = null
    /**
     * The view that renders the player: the mini-player's view, one handed in by attachPlayerView,
     * or the same view moved into the overlay.
     */
    var playerView: PlayerView? = null
    private var bottomPlayerView: VideoBottomPlayerView? = null

    private var audioManager: AudioManager? = null
    /**
     * True while playerView lives in the overlay window. While it is set, preparePlayer shows the
     * overlay again and setBottomPlayer leaves playerView where it is.
     */
    private var isFloating = false
    /**
     * Set only when a focus loss caused the pause, so regaining focus resumes that pause and not
     * one the user made.
     */
    private var pausedByFocusLoss = false
    /**
     * Keeps repeated STATE_ENDED callbacks for one video from advancing the queue twice; reset
     * when the next video reaches STATE_READY.
     */
    private var hasEnded = false
    /**
     * Non-null only while the overlay window is added; showFloatingPlayer and removeFloatingWindow
     * use it as that flag.
     */
    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null

    /**
     * Non-null while a countdown runs; SleepTimer nulls it on finish and a zero-length timer
     * request clears it.
     */
    var sleepTimer: CountDownTimer? = null
    /**
     * Updated by SleepTimer.onTick, so it can trail the real remaining time by up to one second.
     */
    var timeRemaining = 0L
    internal var countDownClock: CountDownClock? = null

    /**
     * Raw finger position and window position at ACTION_DOWN; each ACTION_MOVE offsets the window
     * from these starting values, not from the previous move.
     */
    private var touchStartY = 0f
    private var touchStartX = 0f
    private var initialWindowY = 0
    private var initialWindowX = 0

    private var playerContainer: RelativeLayout? = null
    private var controlsLayout: ConstraintLayout? = null
    private var closeButton: ImageButton? = null
    private var expandButton: ImageButton? = null
    private var playPauseButton: ImageButton? = null

    /**
     * Delay between two seek bar refreshes by progressRunnable.
     */
    private var progressIntervalMs: Long = 1000

    var playerController: CustomPlayerController? = null

    /**
     * Loads preferences, the favorites database and the audio manager, then registers
     * broadcastControl for the four action strings that the notification buttons broadcast.
     */
    override fun onCreate() {
        super.onCreate()
        ContextUtils.updateLocale(this)
        pref = PreferenceUtils()
        favoriteVideoSqLiteHelper = FavoriteVideoSqLiteHelperDatabase(this)
        favoriteVideoDao = FavoriteVideoDatabase(favoriteVideoSqLiteHelper)
        // Because onMessageEvent is a sticky subscriber, registering here also delivers any sticky
        // ControlEvent that was posted before the service existed.
        EventBus.getDefault().register(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        broadcastControl = BroadcastVideoControl()
        registerReceiver(broadcastControl, IntentFilter().apply {
            addAction("const.action_next_video")
            addAction("const.action_prive_video")
            addAction("const.action_toggle_play_video")
            addAction("ACTION_STOP_SERVICE_VIDEO")
        })
    }

    /**
     * Removes the receiver and EventBus registrations made in onCreate; each keeps a reference to
     * this service until it is removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        isForeground = false
        unregisterReceiver(broadcastControl)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Maps the same action strings the notification uses onto playback calls; unknown actions are
     * ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ControlEvent) {
        when (event.action) {
            "const.action_toggle_play_video" -> togglePlayback()
            "const.action_next_video" -> playNext()
            "const.action_prive_video" -> playPrevious()
            "ACTION_STOP_SERVICE_VIDEO" -> stopPlaybackService()
        }
    }

    /**
     * Handles start intents by action: stop, next, previous, toggle, the one-time foreground setup
     * and the sleep timer. An intent without an action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        intent?.action?.also { action ->
            when (action) {
                "ACTION_STOP_SERVICE_VIDEO" -> {
                    // Stop sequence: cancel the sleep timer, pause, clear the queue, release the
                    // player and overlay, then drop foreground status and the notification.
                    playerView?.keepScreenOn = false
                    sleepTimer?.cancel()
                    sleepTimer = null
                    countDownClock?.visibility = View.GONE

                    // Pausing before release lets updateNotification run once more while the
                    // player still exists.
                    if (isPlaying()) togglePlayback()
                    currentIndex = 0
                    videoQueue.clear()
                    bottomPlayerView?.visibility = View.GONE
                    releasePlayer()
                    removeFloatingWindow()

                    // Deleting the channel means it must be created again before the next start,
                    // which playVideoList does on every call.
                    if (isForeground) {
                        val notificationManager =
                            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationManager.deleteNotificationChannel(channelId)
                        }
                        // stopForeground(true) ends foreground status and also removes the
                        // notification.
                        stopForeground(true)
                        notificationManager.cancel(notificationId)
                    }
                    isForeground = false

                    // Sticky posts, so screens that register later still learn that nothing is
                    // playing and the service has stopped.
                    EventBus.getDefault().postSticky(NowPlayingEvent(null, null))
                    EventBus.getDefault().postSticky(StopServiceEvent(0, true))
                }

                "const.action_next_video" -> playNext()
                "const.action_prive_video" -> playPrevious()
                "const.action_toggle_play_video" -> togglePlayback()
                "ACTION_SET_DATA_VIDEO" -> {
                    // Runs once per foreground session; later ACTION_SET_DATA_VIDEO starts keep
                    // the existing builder, which updateNotification keeps current.
                    if (!isForeground) {
                        isForeground = true
                        // setPackage limits the broadcasts to this app. The four broadcast
                        // PendingIntents share request code 0 but stay distinct because intent
                        // matching compares actions.
                        val nextIntent = Intent("const.action_next_video").setPackage(packageName)
                        val previousIntent = Intent("const.action_prive_video").setPackage(packageName)
                        val stopIntent = Intent("ACTION_STOP_SERVICE_VIDEO").setPackage(packageName)
                        val pauseIntent = Intent("const.action_toggle_play_video").setPackage(packageName)

                        val notificationIntent =
                            Intent(applicationContext, ActivityVideoPlayer::class.java).apply {
                                this.action = "const.action_openmain"
                                putExtra("const.open_from_notifycation", true)
                                this.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }

                        // On Android S and later a mutability flag is mandatory, so the content
                        // intent adds FLAG_MUTABLE there; FLAG_CANCEL_CURRENT replaces any earlier
                        // one.
                        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.getActivity(
                                this,
                                0,
                                notificationIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
                            )
                        } else {
                            PendingIntent.getActivity(
                                this,
                                0,
                                notificationIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )
                        }

                        // The button broadcasts are immutable on S and later; FLAG_UPDATE_CURRENT
                        // reuses an existing PendingIntent for the same action.
                        val flags =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                        val pausePendingIntent =
                            PendingIntent.getBroadcast(this, 0, pauseIntent, flags)
                        val nextPendingIntent =
                            PendingIntent.getBroadcast(this, 0, nextIntent, flags)
                        val previousPendingIntent =
                            PendingIntent.getBroadcast(this, 0, previousIntent, flags)
                        val stopPendingIntent =
                            PendingIntent.getBroadcast(this, 0, stopIntent, flags)

                        // The line under the title shows the item's thumbnail field, and both
                        // texts fall back to string resources when the queue is empty.
                        val title: String =
                            if (videoQueue.isNotEmpty()) videoQueue[currentIndex].title.toString() else getString(
                                R.string.txt_songss
                            )
                        val artistName: String =
                            if (videoQueue.isNotEmpty()) videoQueue[currentIndex].thumbnail.toString() else getString(
                                R.string.txt_title_artists
                            )

                        notificationBuilder = NotificationCompat.Builder(applicationContext, channelId).apply {
                            setSmallIcon(R.drawable.logo)
                            setShowWhen(false)
                            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            setContentTitle(title)
                            setContentText(artistName)
                            setOngoing(true)
                            setSubText(getString(R.string.txt_now_playing))
                            priority = NotificationCompat.PRIORITY_LOW
                            setContentIntent(pendingIntent)

                            // Order matters: updateNotification swaps the icon of index 1, the
                            // pause action, and the compact view shows indices 0 to 2, so Close
                            // appears only in the expanded notification.
                            addAction(R.drawable.ic_notify_prive, "Prive", previousPendingIntent)
                            addAction(R.drawable.ic_notify_pause, "Pause", pausePendingIntent)
                            addAction(R.drawable.ic_notify_next, "next", nextPendingIntent)
                            addAction(R.drawable.ic_notify_close, "Close", stopPendingIntent)
                            setStyle(
                                androidx.media.app.NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(0, 1, 2)
                                    .setMediaSession(null)
                            )
                        }
                        updateNotification()
                        // Makes the service foreground under the shared notification id.
                        startForeground(notificationId, notificationBuilder?.build())
                    }
                }

                "const.set_timmer" -> {
                    // A value of 0 clears any running timer without starting a new one; 900000,
                    // for example, shows the clock and pauses playback after 15 minutes if it is
                    // still playing.
                    val timeInMillis = intent.getLongExtra("const.set_timmer", 0)
                    // The running timer is cancelled and its clock reset first, so two timers
                    // never run at once.
                    sleepTimer?.let {
                        it.cancel()
                        countDownClock?.let { clock ->
                            clock.visibility = View.GONE
                            clock.resetCountDown()
                        }
                    }
                    if (timeInMillis.toInt() != 0) {
                        sleepTimer = SleepTimer(timeInMillis, this)
                        countDownClock?.let { clock ->
                            clock.visibility = View.VISIBLE
                            clock.startCountDown(timeInMillis)
                        }
                        sleepTimer?.start()
                    } else sleepTimer = null
                }
            }
        }
        // If the system kills the process, the service is not recreated until a new start intent
        // arrives.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = binder

    /**
     * Clients in the same process get this service instance through service and call its methods
     * directly.
     */
    inner class VideoServiceBinder : Binder() {
        val service: VideoPlayerService
            get() = this@VideoPlayerService
    }

    /**
     * Returns null only for an empty queue; for a non-empty queue it relies on currentIndex being
     * in range.
     */
    fun getCurrentVideo(): VideoItem? {
        return if (videoQueue.isNotEmpty()) {
            videoQueue[currentIndex]
        } else {
            null
        }
    }

    fun getPreferenceUtils(): PreferenceUtils{
        return pref
    }

    /**
     * Lets a screen attach its clock at any time. With a timer running, the clock restarts from
     * the last ticked timeRemaining, so 61000 shows one minute and one second; otherwise the clock
     * is hidden.
     */
    fun setCountDownClock(countDownClock: CountDownClock?) {
        this.countDownClock = countDownClock
        if (sleepTimer != null) {
            countDownClock?.startCountDown(timeRemaining)
            this.countDownClock?.visibility = View.VISIBLE
        } else {
            this.countDownClock?.visibility = View.GONE
        }
    }

    /**
     * The mini-player is shown only while a player exists. When not floating, its PlayerView
     * becomes playerView, and the player is bound to it only by the next setupPlayerView or
     * updateBottomPlayer. When floating, the video stays in the overlay and the mini-player shows
     * its default thumbnail instead.
     */
    fun setBottomPlayer(bottom: VideoBottomPlayerView?) {
        bottomPlayerView = bottom
        if (player != null) {
            playerView?.keepScreenOn = isPlaying()
            bottomPlayerView?.visibility = View.VISIBLE
        } else {
            bottom?.visibility = View.GONE
        }

        if (isFloating) {
            bottomPlayerView?.setDefaultThumbVisible(true)
        } else {
            playerView = bottomPlayerView?.playerView
            bottomPlayerView?.setDefaultThumbVisible(false)
        }
    }

    /** The full player screen hands in its view and controller; playback renders there from now on. */
    fun attachPlayerView(view: PlayerView, controller: CustomPlayerController) {
        // The old view is unbound first so it stops rendering this player; the new view gets the
        // player only when setupPlayerView or updateBottomPlayer next assigns it.
        playerView?.player = null
        playerView = view
        playerController = controller
        view.keepScreenOn = isPlaying()
    }

    /**
     * Reflects the requested play state, so it is also true while the player buffers with
     * playWhenReady set.
     */
    fun isPlaying() = player?.playWhenReady == true

    /**
     * Each branch that keeps going ends in preparePlayer, which rebuilds the player. Mode 1 keeps
     * the index, so the same video starts again. Mode 999 with 3 videos at index 2 goes to 0, and
     * an unknown mode does nothing.
     */
    fun playNext() {
        if (videoQueue.isEmpty()) showResourceToast(R.string.txt_no_playlist_play) else {
            // Loop mode: 0 stops at the last video, 1 replays the current one, 999 wraps around
            when (pref.getInt("const.LOOP_MODE_VIDEO_OFFLINE")) {
                0 -> if (currentIndex < videoQueue.size - 1) {
                    currentIndex++
                    Log.e("Position", currentIndex.toString())
                } else {
                    // At the end of a mode 0 queue, a playing video only triggers the toast. A
                    // paused one also stops the whole service, and onPlayerStateChanged pauses
                    // before it calls this.
                    val wasPlaying = isPlaying()
                    showResourceToast(R.string.txt_last_video)
                    if (wasPlaying) return else stopPlaybackService()
                    return
                }
                999 -> currentIndex =
                    if (currentIndex < videoQueue.size - 1) currentIndex + 1 else 0
                1 -> {}
                else -> return
            }
            preparePlayer()
        }
    }

    /**
     * In mode 0 at index 0 it only shows a toast. Mode 999 at index 0 wraps to the last video, so
     * a queue of 3 goes to index 2. Mode 1 restarts the current video, and any other mode does
     * nothing.
     */
    fun playPrevious() {
        if (videoQueue.isEmpty()) showResourceToast(R.string.txt_no_playlist_play) else when (pref.getInt("const.LOOP_MODE_VIDEO_OFFLINE")) {
            0 -> if (currentIndex > 0) {
                currentIndex--
                preparePlayer()
                return
            } else showResourceToast(R.string.txt_first_video)
            999 -> {
                currentIndex =
                    if (currentIndex > 0) currentIndex - 1 else videoQueue.size - 1
                preparePlayer()
            }
            1 -> preparePlayer()
        }
    }

    @Suppress("DEPRECATION")
    fun togglePlayback() {
        if (player != null) {
            if (isPlaying()) {
                player?.playWhenReady = false
                playerView?.keepScreenOn = false
            } else if (audioManager!!.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                player?.playWhenReady = true
                playerView?.keepScreenOn = true
            }
            // Restarts the progress loop. progressRunnable reposts itself only while playing, so
            // after a pause it stops after one pass.
            playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.let {
                it.max = player?.duration?.toInt() ?: 0
            }
            playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.postDelayed(
                progressRunnable,
                progressIntervalMs
            )
            progressRunnable.run()
            bottomPlayerView?.setPlayPauseIcon(isPlaying())
            // Switches the notification icon and foreground state to match the new play state.
            updateNotification()
        }
    }

    @Suppress("DEPRECATION")
    fun preparePlayer() {
        releasePlayer()
        val path = videoQueue[currentIndex].path
        player = SimpleExoPlayer.Builder(this).build()
        val dataSourceFactory = DefaultDataSourceFactory(this, "VideoPlayer")
        // The queue holds local file paths, so the URI is built as a file URI.
        val mediaItem = MediaItem.fromUri(Uri.fromFile(File(path)))
        val mediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)

        player!!.prepare(mediaSource)
        // This listener is what drives auto-advance through onPlayerStateChanged.
        player?.addListener(this)
        // With a full-screen controller attached, the stored PREF_RATIO_VIDEO is reset to 0 for
        // each new video, and the controller and its listener are told about the reset.
        playerController?.let { controller ->
            val sharedPref = BaseApplication.getInstance()
                .getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putInt("PREF_RATIO_VIDEO", 0)
            editor.apply()
            controller.refreshRatio()
            controller.listener?.onResizeModeChange(0)
        }
        playerView?.resizeMode = getPreferenceUtils().videoRatio
        applyPlaybackSpeed()
        // The player was just built and is not playing, so this call takes the start branch.
        togglePlayback()
        // Moves the view back into the overlay when playback was floating before this video.
        if (isFloating) showFloatingPlayer()
        setupPlayerView()
        updateBottomPlayer()
        updateNotification()

        // Sticky, so a screen opened later still receives the current video.
        EventBus.getDefault().postSticky(
            NowPlayingEvent(
                null,
                getCurrentVideo()
            )
        )
    }

    /**
     * startPosition must be a valid index into list, because preparePlayer reads it directly. The
     * music and YouTube services are told to stop first, so only this service plays.
     */
    fun playVideoList(list: ArrayList<VideoItem>, startPosition: Int) {
        currentIndex = startPosition
        videoQueue.clear()
        videoQueue.addAll(list)

        startService(Intent(
            this, MusicPlayerService::class.java
        ).apply { action = "const.action_stop" })
        startService(Intent(
            this, YoutubePlayerService::class.java
        ).apply {
            action = "youtubeAction.STOP_SERVICE"
        })

        // Notification channel
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            // Created on every call because the stop branch deletes the channel, and on O and
            // later the foreground notification needs it. Creating a channel that already exists
            // does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        enableVibration(false)
                        enableLights(true)
                        setShowBadge(false)
                        lightColor = Color.GREEN
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
                )
            }
        }

        // The foreground notification is built in onStartCommand. Until that start is handled,
        // notificationBuilder is null and the updateNotification call inside preparePlayer does
        // nothing.
        startService(Intent(this, VideoPlayerService::class.java).apply {
            action = "ACTION_SET_DATA_VIDEO"
        })

        preparePlayer()
    }

    @SuppressLint("RestrictedApi")
    fun updateNotification() {
        notificationBuilder?.apply {
            val title = if (videoQueue.isEmpty()) getString(R.string.txt_songss) else videoQueue[currentIndex].title.toString()
            val artistName = if (videoQueue.isEmpty()) getString(R.string.txt_title_artists) else videoQueue[currentIndex].thumbnail.toString()
            setContentTitle(title)
            setContentText(artistName)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            player?.run {
                if (this@VideoPlayerService.isPlaying()) {
                    setOngoing(true)
                    // mActions and mInt1 are restricted builder internals, hence the SuppressLint;
                    // index 1 is the pause action added in onStartCommand.
                    mActions[1]?.iconCompat?.mInt1 = R.drawable.ic_notify_pause
                    notificationManager.notify(notificationId, build())
                    startForeground(notificationId, build())
                    playPauseButton?.apply {
                        // While playing, the overlay controls fade out after a delay; while paused
                        // they stay shown.
                        setImageResource(R.drawable.icon_pause_big)
                        controlsLayout?.showOrHide(false)
                    }
                } else {
                    setOngoing(false)
                    mActions[1]?.iconCompat?.mInt1 = R.drawable.ic_notify_play
                    stopForeground(false)
                    notificationManager.notify(notificationId, build())

                    playPauseButton?.apply {
                        setImageResource(R.drawable.icon_play_big)
                        controlsLayout?.showOrHide(true)
                    }
                }
                // Lấy thumbnail hiện tại
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The artwork loads asynchronously from the video file, and ArtWorkTarget receives
                // the bitmap together with the notification manager.
                if (getCurrentVideo()?.path?.isNotEmpty() == true) {
                    val currentVideo = getCurrentVideo()
                    val request =
                        GlideApp.with(this@VideoPlayerService).asBitmap()
                            .load(Uri.fromFile(File(currentVideo?.path)))
                    request.into(ArtWorkTarget(this@VideoPlayerService, manager))
                }
            }
        }
    }

    /**
     * Does nothing without a player. Otherwise it stops and frees the player, unbinds playerView,
     * zeroes the seek bar and removes pending progressRunnable posts before nulling player.
     */
    fun releasePlayer() {
        player?.let {
            it.playWhenReady = false
            it.release()
            playerView?.player = null

            if(this.playerController != null){
                this.playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.apply{
                    progress = 0
                }
                this.playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.apply{
                    max = 0
                }
                this.playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.apply{
                    removeCallbacks(progressRunnable)
                }
            }
            player = null
        }
    }

    /**
     * Pushes duration and position into the controller every progressIntervalMs. It reposts itself
     * only while playing with a controller attached, so pausing ends the loop. An exception from a
     * lookup or the player is swallowed and also ends the loop, because the repost is skipped.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (player != null) {
                try {
                    if (isPlaying() && playerController != null) {
                        playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.apply{
                            max = player!!.duration.toInt()
                        }
                        playerController?.findViewById<TextView>(R.id.tvDuration)?.apply{
                            text = AppUtils.formatTime(player!!.duration.toInt())
                        }
                        playerController?.findViewById<SeekBar>(R.id.seekBarVideo)?.apply{
                            progress = player!!.currentPosition.toInt()
                        }
                        playerController?.findViewById<TextView>(R.id.tvCurrentDuration)?.apply{
                            text = AppUtils.formatTime(player!!.currentPosition.toInt())
                        }
                        playerController?.findViewById<SeekBar>(R.id.seekBarVideo)
                            ?.postDelayed(this, progressIntervalMs)
                    }
                } catch (_: Exception) {}
            }
        }
    }


    /**
     * Reads the speed from the shared preference file, with a default of 1f for normal speed; it
     * does nothing before a player exists.
     */
    fun applyPlaybackSpeed() {
        val sharedPref = BaseApplication.getInstance()
            .getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
        player?.playbackParameters =
            PlaybackParameters(
                sharedPref.getFloat("PREF_SPEED_PLAY_VIDEO", 1f)
            )
    }

    /**
     * Fills the full-screen controller for the current video: duration, progress loop, favorite
     * state from the database, title, sleep clock and resize mode. The final binding of player to
     * playerView happens even without a controller.
     */
    fun setupPlayerView() {
        player?.let { exo ->
            playerController?.apply {
                findViewById<SeekBar?>(R.id.seekBarVideo)?.max = exo.duration.toInt()
                findViewById<TextView?>(R.id.tvDuration)?.text = AppUtils.formatTime(exo.duration.toInt())
                progressRunnable.run()
                findViewById<SeekBar>(R.id.seekBarVideo)?.postDelayed(
                    progressRunnable,
                    progressIntervalMs
                )

                //Kiểm tra yêu thích
                setFavorite(favoriteVideoDao.isFavoriteVideo(getCurrentVideo()))
                setTitleVideo(getCurrentVideo()?.title)
                this@VideoPlayerService.setCountDownClock(countDownClock)
                refreshRatio()
                this@VideoPlayerService.playerView?.resizeMode = getPreferenceUtils().videoRatio
            }
        }
        playerView?.player = player
    }

    /**
     * Both permanent and transient loss pause playback only while foreground and playing, and mark
     * the pause so a later gain resumes it; ducking and any other code are ignored.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (isForeground && isPlaying()) {
                    pausedByFocusLoss = true
                    togglePlayback()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (isForeground && isPlaying()) {
                    pausedByFocusLoss = true
                    togglePlayback()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedByFocusLoss && !isPlaying()) {
                    pausedByFocusLoss = false
                    // Resuming goes through togglePlayback, which asks for focus again before it
                    // plays.
                    togglePlayback()
                }
            }
        }
    }

    /**
     * Does nothing without a player. Fills the mini-player with the current video's title,
     * thumbnail text and a Glide-loaded frame, or with the app name when there is no current
     * video. It then rebinds playerView, and setting player to null first forces the view to
     * reattach even when it already holds this player.
     */
    fun updateBottomPlayer() {
        player?.let { exo ->
            bottomPlayerView?.apply {
                getCurrentVideo()?.let { s: VideoItem ->
                    findViewById<TextView>(R.id.tv_title).text = s.title
                    findViewById<TextView>(R.id.tvArtist).text = s.thumbnail
                    findViewById<TextView>(R.id.tv_title).isSelected = true
                    // Glide refuses loads for a destroyed activity, so the frame loads only while
                    // the view's activity is alive.
                    if (activity?.isDestroyed == false && activity?.isFinishing == false) {
                        GlideApp.with(context)
                            .load(Uri.fromFile(File(s.path)))
                            .into(findViewById<ImageView>(R.id.defaultThumb))
                    }
                } ?: run {
                    findViewById<TextView>(R.id.tv_title).text = context.getString(R.string.app_name)
                    findViewById<TextView>(R.id.tvArtist).text = context.getString(R.string.app_name)
                    findViewById<TextView>(R.id.tv_title).isSelected = true
                    setPlayPauseIcon(false)
                }
                bottomPlayerView?.setPlayPauseIcon(isPlaying())
                this@VideoPlayerService.playerView?.apply {
                    player = null
                    player = exo
                }
            }
        }
    }

    /**
     * The first call builds the overlay: it takes playerView from its parent, inflates the layout,
     * wires the buttons and dragging and adds the window. Later calls, made while foreground,
     * reuse that window, add playerView aligned to the end and reset the window to the top centre,
     * which drops any drag position.
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    fun showFloatingPlayer() {
        isFloating = true
        if (windowManager == null) {
            // A view can have only one parent, so playerView must leave its current layout before
            // the overlay adds it.
            playerView?.parent?.let { (it as ViewGroup).removeView(playerView) }
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_video_offline, null)

            windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            val screenDefaultDisplay = windowManager!!.defaultDisplay!!
            // Two thirds of the screen width, centred horizontally. A width of 1080 gives 360
            // times 2, which is 720, and x = (1080 - 720) / 2 = 180. Integer division runs first,
            // so 1000 gives 666 and x 167.
            val width = screenDefaultDisplay.width / 3 * 2
            val location = (screenDefaultDisplay.width - width) / 2
            // On O and later TYPE_APPLICATION_OVERLAY is the window type for app overlays, and
            // TYPE_PHONE is used before that. FLAG_NOT_FOCUSABLE sends key input to the app
            // behind.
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

            layoutParams!!.x = location
            layoutParams!!.y = 0

            playerContainer = floatingView?.findViewById(R.id.videoContainerRelativeLayout)
            controlsLayout = floatingView?.findViewById(R.id.layoutLandscape)
            closeButton = floatingView?.findViewById(R.id.closeButton)
            expandButton = floatingView?.findViewById(R.id.expandButton)
            playPauseButton = floatingView?.findViewById(R.id.tvPlayPause)

            // The overlay can open while paused, so the button icon is taken from the current
            // state.
            if (isPlaying())
                playPauseButton?.setImageResource(R.drawable.icon_pause_big)
            else
                playPauseButton?.setImageResource(R.drawable.icon_play_big)

            playPauseButton?.setOnClickListener(this)
            expandButton?.setOnClickListener(this)
            closeButton?.setOnClickListener(this)

            // The video and the frame both forward touches to onTouch, so the overlay can be
            // dragged from either.
            playerView?.setOnTouchListener(this)
            floatingView?.setOnTouchListener(this)

            playerContainer?.addView(
                playerView,
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                }
            )

            // START or TOP makes x and y offsets from the top-left corner, which the drag
            // arithmetic in onTouch assumes.
            layoutParams!!.gravity = Gravity.START or Gravity.TOP
            windowManager!!.addView(floatingView, layoutParams)
        } else if (isForeground && windowManager != null) {
            // Reached only when the overlay already exists and the service is foreground; the
            // window is updated, not added again.
            if (isPlaying())
                playPauseButton?.setImageResource(R.drawable.icon_pause_big)
            else
                playPauseButton?.setImageResource(R.drawable.icon_play_big)
            floatingView?.visibility = View.VISIBLE
            playerView?.parent?.let { (it as ViewGroup).removeView(playerView) }
            val screenDefaultDisplay = windowManager?.defaultDisplay!!
            val width = screenDefaultDisplay.width / 3 * 2
            val location = (screenDefaultDisplay.width - width) / 2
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
            layoutParams!!.x = location
            layoutParams!!.y = 0

            playerContainer?.addView(
                playerView,
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Here the view is aligned to the parent end, whereas the first-time branch
                    // centres it.
                    addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                }
            )

            layoutParams!!.gravity = Gravity.START or Gravity.TOP
            windowManager?.updateViewLayout(floatingView, layoutParams)
        }
    }

    /**
     * Handles the three overlay buttons wired in showFloatingPlayer.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvPlayPause -> {
                togglePlayback()
            }

            R.id.expandButton -> {
                // Removes the overlay and clears isFloating, so later preparePlayer calls do not
                // bring it back. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                // service context.
                removeFloatingWindow()
                isFloating = false
                val intent = Intent(applicationContext, ActivityVideoPlayer::class.java)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                intent.putExtra("const.OPEN_FROM_POPUP", true)
                applicationContext.startActivity(intent)
            }

            R.id.closeButton -> {
                stopPlaybackService()
            }
        }
    }

    /**
     * Every state change posts the current play state. On STATE_ENDED it pauses and then calls
     * playNext. Because of the pause, a mode 0 queue at its last video stops the service, and mode
     * 1 rebuilds the same video so it repeats.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        EventBus.getDefault().post(ChangeStatusPlayVideoEvent(isPlaying()))
        when (playbackState) {
            Player.STATE_READY -> hasEnded = false
            Player.STATE_ENDED -> {
                if (!hasEnded) {
                    if (isPlaying()) togglePlayback()
                    playNext()
                    hasEnded = true
                }
            }
        }
    }

    /**
     * Does nothing without an overlay. playerView is detached before the window goes, so it can be
     * added to another parent. Nulling windowManager makes the next showFloatingPlayer build a
     * fresh window.
     */
    fun removeFloatingWindow() {
        if (windowManager != null) {
            if (playerView?.parent != null) {
                (playerView?.parent as ViewGroup).removeView(playerView)
            }
            windowManager?.removeView(floatingView)
            isFloating = false
            windowManager = null
            floatingView = null
        }
    }

    /**
     * Showing is immediate: the duration is 0, and ShowAnimationListener makes the view visible
     * and opaque at start. Hiding fades alpha to 0 over 500 ms after a 2500 ms delay, and
     * HideAnimationListener then sets the view INVISIBLE.
     */
    fun View.showOrHide(show: Boolean) {
        clearAnimation()
        if (show) {
            animate()
                ?.setInterpolator(FastOutSlowInInterpolator())?.alpha(1f)?.setDuration(
                0)?.setStartDelay(0)
                ?.setListener(object : ShowAnimationListener(this) {})
                ?.start()
        } else {
            animate()
                ?.setInterpolator(FastOutSlowInInterpolator())?.alpha(0f)?.setDuration(
                500)?.setStartDelay(2500)
                ?.setListener(object : HideAnimationListener(this) {})
                ?.start()
        }
    }

    /**
     * Drags the overlay. ACTION_DOWN shows the controls and records the start points. ACTION_MOVE
     * places the window at its start plus the finger delta, so x 180 with the finger moving from
     * 500 to 560 gives 240. ACTION_UP schedules the controls to hide. Returning true on
     * ACTION_DOWN is what lets the later events of the gesture arrive.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                controlsLayout?.showOrHide(true)
                initialWindowX = layoutParams?.x as Int
                initialWindowY = layoutParams?.y as Int
                touchStartX = event.rawX
                touchStartY = event.rawY
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                layoutParams?.x = initialWindowX + (event.rawX - touchStartX).toInt()
                layoutParams?.y = initialWindowY + (event.rawY - touchStartY).toInt()
                // Skips the layout update once the overlay has been removed.
                if (windowManager != null && floatingView != null) {
                    windowManager?.updateViewLayout(floatingView, layoutParams)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                controlsLayout?.showOrHide(false)
                return true
            }
        }
        return false
    }

    /**
     * The callers here (onMessageEvent, the overlay close button and the end of a mode 0 queue)
     * all stop through this start intent, so teardown runs only in the ACTION_STOP_SERVICE_VIDEO
     * branch of onStartCommand.
     */
    fun stopPlaybackService() {
        Intent(
            this, VideoPlayerService::class.java
        ).apply { action = "ACTION_STOP_SERVICE_VIDEO" }.let {startService(it)}
    }
}
