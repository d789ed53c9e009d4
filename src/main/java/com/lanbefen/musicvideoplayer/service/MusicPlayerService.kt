package com.lanbefen.musicvideoplayer.service

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import androidx.palette.graphics.Palette
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.lanbefen.musicvideoplayer.GlideApp
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.NowPlayingRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerDaoDatabase
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.CloseDialogEvent
import com.lanbefen.musicvideoplayer.eventbus.ControlEvent
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshLastPlayingMusicDatabaseEvent
import com.lanbefen.musicvideoplayer.eventbus.ShowLockScreenEvent
import com.lanbefen.musicvideoplayer.eventbus.ShowLyricEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.ContextUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.lock_screen.ActivityLookScreen
import com.lanbefen.musicvideoplayer.view.activity.lyrics.ActivityLyricsViewer
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.widget.MusicBottomPlayerView
import com.lanbefen.musicvideoplayer.widget.fliptimerviewlibrary.CountDownClock
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.util.ArrayList
import java.util.Random
import jp.wasabeef.blurry.Blurry
import kotlin.Lazy
import me.tankery.lib.circularseekbar.CircularSeekBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also serves as the audio focus listener passed to every requestAudioFocus call made here, so
 * onAudioFocusChange sees focus changes for each of those requests.
 */
class MusicPlayerService : BaseService(), AudioManager.OnAudioFocusChangeListener {
    /**
     * Priority given to every Equalizer, BassBoost and Virtualizer this class creates on the
     * player's audio session.
     */
    val audioPriority = 1
    /**
     * Delay between progress ticks. Each updater reposts itself with this delay while playing, so
     * 1000 gives one update per second.
     */
    var updateIntervalMs: Long = 1000
    /**
     * Index into playlist of the song now playing. Next, previous, shuffle, delete, move, clear
     * and enqueue all adjust it, and getCurrentItem falls back to item 0 when it runs past the
     * end.
     */
    var currentIndex = 0
    val playlist = ArrayList<MusicItem>()
    /**
     * False until the first STATE_READY of the current player has run the one-time setup in
     * PlayerEventListener. Every track change and every release resets it, so the next READY
     * repeats that setup.
     */
    var playbackStarted = false
    var backgroundImage: ImageView? = null
    var audioManager: AudioManager? = null
    private val channelName: CharSequence = "MusicPlayerService"
    val notificationId = 156688
    private val channelId = "const.service.MusicPlayerService"
    /**
     * True from the setdata action until the stop action. It keeps a second notification from
     * being built and gates the headset, focus and restart handling.
     */
    var isSessionActive = false
    private var playlistSongHelper: PlaylistSongSqLiteHelperDatabase? = null
    private var playlistMusicDb: PlaylistMusicDatabase? = null
    /**
     * Holds the sleep timer's remaining milliseconds as of its last tick, not a playback position.
     */
    var savedPosition = 0L
    var pendingText: String? = null
    /**
     * Set only when a focus loss paused playback, so a later focus gain resumes only what that
     * loss stopped.
     */
    var pausedByFocusLoss = false
    /**
     * Last headset state seen, so a repeated broadcast of the same state changes nothing.
     */
    var headsetPlugged = false
    /**
     * Built on first use by createMediaSource and shared by every source made afterwards.
     */
    private val dataSourceFactory: Lazy<DataSource.Factory> = lazy {
        DefaultDataSourceFactory(
            this,
            "exoplayer-sample"
        )
    }
    var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Passed to each new player with the player's own focus handling turned off, because this
     * class requests audio focus itself before calling play.
     */
    private val audioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()
    var exoPlayer: SimpleExoPlayer? = null
    var mediaSource: MediaSource? = null
    lateinit var notificationManager: NotificationManager
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * elapsedRealtime of the last shake that skipped a track. Shakes within one second of it are
     * ignored.
     */
    var lastShakeTime = 0L

    // Equalizer
    var equalizerDaoDb: EqualizerDaoDatabase? = null
    var equalizerHelperDb: EqualizerHelperDatabase? = null
    private var equalizer: Equalizer? = null
    private var virtualizer: Virtualizer? = null
    private var bassBoost: BassBoost? = null
    private var presetReverb: PresetReverb? = null
    /**
     * Copy of the presets stored in the equalizer database. It is reloaded in onCreate and again
     * on every applyEqualizerPreset call.
     */
    val presetList: ArrayList<PresetEqualizerItem> = ArrayList()

    var nowPlayingAdapter: NowPlayingRcvAdapter? = null
    var progressBar: ProgressBar? = null
    /**
     * Receives the four notification button actions registered in onCreate.
     */
    lateinit var broadcastControl: BroadcastMusicControl
    lateinit var screenActionReceiver: ScreenActionReceiver
    var countDownClock: CountDownClock? = null
    /**
     * The one live sleep timer, if any. The set-timer branch cancels it before starting another,
     * and the stop path and onDestroy cancel it.
     */
    var sleepTimer: CountDownTimer? = null

    /**
     * Reads the "state" extra of headset plug broadcasts, where 1 means plugged and 0 unplugged.
     * Plugging in resumes a paused active session. Unplugging pauses only when PREF_HEADPHONE is
     * on.
     */
    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) {
            if (intent.hasExtra("state")) {
                // Because of the headsetPlugged check, a second "plugged" broadcast is a no-op, so
                // only a real change of state toggles playback.
                if (!headsetPlugged && intent.getIntExtra("state", 0) == 1) {
                    headsetPlugged = true
                    if (isSessionActive && exoPlayer != null && !(isPlaying)) {
                        togglePlayPause()
                    }
                } else if (headsetPlugged && intent.getIntExtra("state", 0) == 0) {
                    headsetPlugged = false
                    if (isSessionActive && exoPlayer != null) {
                        try {
                            // Exceptions from the preference read or the toggle are caught, so one
                            // broadcast cannot end the receiver's work with a crash.
                            if (isPlaying && preferenceUtils.getBoolean("PREF_HEADPHONE")) {
                                togglePlayPause()
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        }
    }

    lateinit var mediaSession: MediaSessionCompat
    lateinit var mediaSessionConnector: MediaSessionConnector
    private val binder = MusicServiceBinder()
    var mediaButtonComponent: ComponentName? = null
    var albumBitmap: Bitmap? = null
    var titleTextView: TextView? = null
    var artistTextView: TextView? = null
    var albumArtView: ImageView? = null
    private val smallProgressLazy = lazy {
        // Keeps the full player's seek bar and position text in step with playback
        object : Runnable {
            override fun run() {
                if (this@MusicPlayerService.exoPlayer != null) {
                    try {
                        // The runnable reposts itself only while playing, so a pause ends the
                        // chain. refreshPlayerViews or a READY with playWhenReady starts it again.
                        if (isPlaying && this@MusicPlayerService.seekBar != null) {
                            seekBar?.postDelayed(this, updateIntervalMs)
                            val currentPosition = exoPlayer?.currentPosition?.toInt()
                            if (currentPosition != null) {
                                seekBar?.progress = currentPosition
                                positionTextView?.text = AppUtils.formatTime(currentPosition)
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }
    val smallProgressRunnable: Runnable
        get() = smallProgressLazy.value

    /**
     * Same self-rescheduling pattern for the bottom player's bar. It stops reposting once playback
     * pauses and is restarted by updateBottomPlayer or the READY handler.
     */
    val progressBarUpdater = object : Runnable {
        override fun run() {
            if (this@MusicPlayerService.exoPlayer != null) {
                try {
                    if (isPlaying && this@MusicPlayerService.progressBar != null) {
                        progressBar?.postDelayed(this, updateIntervalMs)
                        val player = this@MusicPlayerService.exoPlayer
                        if (player != null) {
                            val currentPosition = player.currentPosition
                            progressBar?.progress = currentPosition.toInt()
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    var circularSeekBar: CircularSeekBar? = null

    /**
     * Drives the round seek bar and the "position : duration" text. The bar's max is reset from
     * the player's duration on every tick, so its range follows the duration once the player knows
     * it.
     */
    val circularProgressUpdater = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            if (this@MusicPlayerService.exoPlayer != null) {
                try {
                    if (isPlaying && this@MusicPlayerService.circularSeekBar != null) {
                        circularSeekBar?.setMax(exoPlayer!!.duration.toFloat())
                        circularSeekBar?.postDelayed(this, updateIntervalMs)
                        if (exoPlayer != null) {
                            val currentPosition = exoPlayer!!.currentPosition
                            circularSeekBar?.progress = currentPosition.toFloat()
                        }
                        // Joins the two formatted times with " : ". A null player gives the text
                        // "null : null", but the check above only lets this run with a player
                        // present.
                        timeTextView?.text =
                            "${exoPlayer?.let { AppUtils.formatTime(it.currentPosition) }} : ${
                                exoPlayer?.let { AppUtils.formatTime(it.duration) }
                            }"
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    var lyricsViewer: ActivityLyricsViewer? = null
    var seekBar: SeekBar? = null
    var positionTextView: TextView? = null
    var durationTextView: TextView? = null
    @JvmField
    var bottomPlayerView: MusicBottomPlayerView? = null
    lateinit var preferenceUtils: PreferenceUtils
    var timeTextView: TextView? = null
    var titleView: TextView? = null
    var artistView: TextView? = null
    var lottieAnimation: LottieAnimationView? = null
    var albumCircleImage: CircleImageView? = null
    var favoriteButton: ImageButton? = null
    var playBigImage: ImageView? = null
    var lockScreenButton: ImageButton? = null

    /**
     * Publishes title, artist, duration and the given art to the media session, reading the item
     * through getCurrentItem. With no player it passes null metadata to the session.
     */
    internal fun updateMediaMetadata(bitmap: Bitmap?) {
        val builder = MediaMetadataCompat.Builder()
        val player = exoPlayer
        var metadata: MediaMetadataCompat? = null
        if (player != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration)
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentItem()?.title)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getCurrentItem()?.artist)
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
            metadata = builder.build()
        }
        mediaSession.setMetadata(metadata)
    }

    internal fun generatePalette(bitmap: Bitmap) {
        Palette.Builder(bitmap).generate()
    }

    /**
     * Hands back the same binder for every intent. Bound clients reach this instance through
     * MusicServiceBinder.service.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    inner class MusicServiceBinder : Binder() {
        val service: MusicPlayerService
            get() = this@MusicPlayerService
    }

    /**
     * Only "dash" selects a DASH source. Any other type string, such as the "0" that
     * playCurrentSong passes, yields a progressive source for a plain file or URI.
     */
    fun createMediaSource(uri: Uri, type: String): MediaSource {
        return if (type == "dash") {
            DashMediaSource.Factory(dataSourceFactory.value)
                .createMediaSource(MediaItem.fromUri(uri))
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory.value)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }

    /**
     * Returning null refuses every media browser connection. Controllers therefore reach playback
     * through the session token rather than by browsing.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot? {
        return null
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
    }

    /**
     * Sets up everything that lives as long as the service: EventBus registration, preferences,
     * database helpers, receivers for headset, notification buttons and screen on/off, the media
     * session and its connector, and the stored presets. onDestroy unregisters the three receivers
     * and EventBus registered here.
     */
    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        preferenceUtils = PreferenceUtils()
        ContextUtils.updateLocale(this)
        // Starts bound to the favorites table. playCurrentSong rebinds these two fields to other
        // tables, and isFavorite binds them back each time it runs.
        this.playlistSongHelper =
            PlaylistSongSqLiteHelperDatabase(this, "DEFAULT_FAVORITE")
        this.playlistMusicDb = PlaylistMusicDatabase(playlistSongHelper!!)
        this.audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        registerReceiver(headsetReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))
        mediaButtonComponent = ComponentName(
            packageName,
            MediaControlButtonReceiver::class.java.name
        )
        audioManager?.registerMediaButtonEventReceiver(mediaButtonComponent)
        // The callback routes transport commands from controllers to togglePlayPause,
        // playNextTrack and playPreviousTrack.
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(mediaSessionCallback, null)
            setFlags(3)
        }
        // Publishing the token lets media controllers attach to this session. The notification's
        // MediaStyle uses the same token.
        sessionToken = mediaSession.sessionToken
        mediaSession.isActive = true
        // The connector reflects player state into the session only after setPlayer, which the
        // READY handler calls for each new player. The preparer handles prepare requests.
        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            setEnabledPlaybackActions(846)
            setPlaybackPreparer(MusicPlaybackPreparer())
        }
        this.broadcastControl = BroadcastMusicControl()
        // These four actions match the Intents the notification buttons broadcast, so the buttons
        // reach BroadcastMusicControl.
        val intentFilter = IntentFilter()
        intentFilter.addAction("const.action_next_music")
        intentFilter.addAction("const.action_prive_music")
        intentFilter.addAction("const.action_toggle_play_music")
        intentFilter.addAction("const.action_stop")
        registerReceiver(broadcastControl, intentFilter)
        this.equalizerHelperDb = EqualizerHelperDatabase(this.applicationContext)
        this.equalizerDaoDb = EqualizerDaoDatabase(this.equalizerHelperDb!!)
        this.screenActionReceiver = ScreenActionReceiver()
        registerReceiver(this.screenActionReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        })
        this.presetList.clear()
        equalizerDaoDb?.let {
            val presets = it.presets
            presetList.addAll(presets)
        }
        // The shake detector runs from creation only when the preference is already on. The
        // ACTION_SHAKE branch turns it on or off later.
        if (preferenceUtils.getBoolean("PREF_SHAKE")) {
            registerShakeDetector()
        }
    }

    private val mediaSessionCallback: MediaSessionCompat.Callback = MusicMediaSessionCallback()

    /**
     * Media button intents are handed to the session first, and then the action string picks one
     * branch. Every path returns START_NOT_STICKY, so a killed service is not restarted only to
     * receive a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        val action = intent?.action
        if (intent == null || action == null) {
            return START_NOT_STICKY
        }
        when (action) {
            "const.action_setdata_player" -> {
                // Only the first setdata of a session builds the channel and notification. Later
                // calls, such as a playFromList while a session is running, return here and rely
                // on updateNotification to show the new song.
                if (isSessionActive) {
                    return START_NOT_STICKY
                }
                playbackStarted = false
                isSessionActive = true
                notificationManager = getSystemService(
                    NOTIFICATION_SERVICE
                ) as NotificationManager
                // Channels exist from API 26. Importance LOW keeps the ongoing player notification
                // silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationChannel =
                        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                    notificationChannel.enableVibration(false)
                    notificationChannel.enableLights(true)
                    notificationChannel.setShowBadge(false)
                    notificationChannel.lightColor = Color.GREEN
                    notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                // Each button Intent is a bare action broadcast. The four PendingIntents share
                // request code 0 but stay distinct because their actions differ. Giving two of
                // them the same action would make them one PendingIntent.
                val intentNext = Intent("const.action_next_music")
                val intentPrevious = Intent("const.action_prive_music")
                val intentStop = Intent("const.action_stop")
                val intentPlayPause = Intent("const.action_toggle_play_music")
                val openApp = Intent(applicationContext, ActivityMusicPlayer::class.java)
                openApp.action = "const.action_openmain"
                openApp.putExtra("const.open_from_notifycation", true)
                openApp.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                val pendingIntentContent: PendingIntent
                val pendingIntentToggle: PendingIntent
                val pendingNext: PendingIntent
                val pendingPrev: PendingIntent
                val pendingStop: PendingIntent

                // FLAG_IMMUTABLE exists from API 23, so below that the same intents are built
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntentToggle =
                        PendingIntent.getBroadcast(
                            this, 0, intentPlayPause,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    pendingNext =
                        PendingIntent.getBroadcast(
                            this, 0, intentNext,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    pendingPrev =
                        PendingIntent.getBroadcast(
                            this, 0, intentPrevious,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    pendingStop =
                        PendingIntent.getBroadcast(
                            this, 0, intentStop,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    pendingIntentContent =
                        PendingIntent.getActivity(
                            this, 0, openApp,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                } else {
                    pendingIntentContent =
                        PendingIntent.getActivity(
                            this, 0, openApp,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    pendingIntentToggle =
                        PendingIntent.getBroadcast(
                            this, 0, intentPlayPause,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    pendingNext =
                        PendingIntent.getBroadcast(
                            this, 0, intentNext,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    pendingPrev =
                        PendingIntent.getBroadcast(
                            this, 0, intentPrevious,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    pendingStop =
                        PendingIntent.getBroadcast(
                            this, 0, intentStop,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                }

                // With an empty queue placeholder strings are shown. Otherwise currentIndex must
                // already be within the list.
                val songTitle =
                    if (playlist.isNotEmpty()) {
                        playlist[currentIndex].title.toString()
                    } else {
                        getString(R.string.txt_songss)
                    }
                val songArtist =
                    if (playlist.isNotEmpty()) {
                        playlist[currentIndex].artist.toString()
                    } else {
                        getString(R.string.txt_title_artists)
                    }

                val builder = NotificationCompat.Builder(applicationContext, channelId)
                // Kept in a field because updateNotification edits and rebuilds this same builder
                // on every play and pause.
                this.notificationBuilder = builder

                builder.setSmallIcon(R.drawable.logo)
                builder.setShowWhen(false)
                builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                builder.setContentTitle(songTitle)
                builder.setContentText(songArtist)
                builder.setOngoing(true)
                builder.setSubText(getString(R.string.txt_now_playing))
                builder.priority = 1
                builder.setContentIntent(pendingIntentContent)

                // The order of actions matters. updateNotification swaps the icon of index 1, the
                // play/pause button. The compact view below shows indexes 0 to 2, so Close appears
                // only when the notification is expanded.
                builder.addAction(R.drawable.ic_notify_prive, "Prive", pendingPrev)
                builder.addAction(R.drawable.ic_notify_pause, "Pause", pendingIntentToggle)
                builder.addAction(R.drawable.ic_notify_next, "next", pendingNext)
                builder.addAction(R.drawable.ic_notify_close, "Close", pendingStop)

                val mediaStyle = MediaStyle()
                mediaStyle.setShowActionsInCompactView(0, 1, 2)
                mediaStyle.setMediaSession(this.mediaSession.sessionToken)
                builder.setStyle(mediaStyle)

                // Enters the foreground with the first notification. updateNotification later
                // posts under the same notificationId.
                startForeground(notificationId, notificationBuilder?.build())
            }

            "const.action_stop" -> {
                // Stops the whole session: it cancels the sleep timer, hides the clock and bottom
                // player, releases the player and all four effects, empties the queue, posts a
                // null now-playing item, and leaves the foreground only if a session was active.
                EventBus.getDefault().post(
                    StopServiceEvent(
                        1,
                        true
                    )
                )
                // The timer is cancelled first so a pending onFinish cannot send the stop action a
                // second time.
                sleepTimer?.let {
                    it.cancel()
                    sleepTimer = null
                }
                countDownClock?.visibility = View.GONE
                bottomPlayerView?.visibility = View.GONE
                bottomPlayerView?.let {
                    it.setPlayerState(false)
                    bottomPlayerView?.bindItem(null)
                }
                releasePlayer()
                presetReverb?.let {
                    it.release()
                    presetReverb = null
                }
                virtualizer?.let {
                    it.release()
                    virtualizer = null
                }
                bassBoost?.let {
                    it.release()
                    bassBoost = null
                }
                equalizer?.let {
                    it.release()
                    equalizer = null
                }
                // After this getCurrentItem returns null until a new list is loaded.
                playlist.clear()
                EventBus.getDefault().post(NowPlayingEvent(null, null))
                if (isSessionActive) {
                    // Detaches the released player from the connector before the notification is
                    // removed.
                    mediaSessionConnector.setPlayer(null)
                    val sdkInt = Build.VERSION.SDK_INT
                    // From API 26 the channel is deleted and the service leaves the foreground;
                    // below 26 only stopForeground runs.
                    // cancel then removes the notification in every case.
                    if (sdkInt >= 29) {
                        try {
                            notificationManager.deleteNotificationChannel(channelId)
                        } catch (_: Exception) {
                        }
                        stopForeground(true)
                    } else if (sdkInt >= 26) {
                        try {
                            notificationManager.deleteNotificationChannel(channelId)
                        } catch (_: Exception) {
                        }
                        stopForeground(true)
                    } else {
                        stopForeground(true)
                    }
                    notificationManager.cancel(notificationId)
                }
                isSessionActive = false
            }

            "const.action_toggle_play_music" -> {
                togglePlayPause()
            }

            "const.action_next_music" -> {
                playNextTrack()
            }

            "const.action_prive_music" -> {
                playPreviousTrack()
            }

            "const.equalizer_slider_change" -> {
                // Both the band index and its level come from extras, with 0 when missing. The
                // level is narrowed to Short for setBandLevel, which takes millibels. It is
                // applied only while the equalizer preference is on and an equalizer exists.
                val band = intent.getIntExtra(
                    "const.equalizer_slider_change", 0
                )
                val value = intent.getIntExtra(
                    "const.equalizer_slider_values", 0
                )
                if (preferenceUtils.getBoolean("const.equalizer_status")) {
                    equalizer?.setBandLevel(band.toShort(), value.toShort())
                }
            }

            "const.action_change_preset_equalizer" -> {
                // The preset number from the extra goes to applyEqualizerPreset, which decides
                // between built-in and stored presets.
                val presetId = intent.getIntExtra(
                    "const.action_change_preset_equalizer",
                    0
                )
                this.applyEqualizerPreset(presetId)
            }

            "const.bassboster_status" -> {
                applyBassBoost()
            }

            "const.bassboster_strength" -> {
                // BassBoost strength runs from 0 to 1000 on the platform API. If no effect exists
                // yet, one is created on the current player's session first. Exceptions from
                // devices that cannot create the effect are caught.
                val strengthInt = intent.getIntExtra(
                    "const.bassboster_strength", 0
                )
                if (preferenceUtils.getBoolean("const.bassboster_status")) {
                    try {
                        if (bassBoost == null) {
                            bassBoost = exoPlayer?.let { BassBoost(audioPriority, it.audioSessionId) }
                            bassBoost?.setEnabled(true)
                        }
                        bassBoost?.setStrength(strengthInt.toShort())
                    } catch (_: Exception) {
                    }
                }
            }

            "const.virtualizer_status" -> {
                applyVirtualizer()
            }

            "const.virtualizer_strength" -> {
                // Same pattern as bass boost: the strength comes from the extra, the effect is
                // created on demand while the preference is on, and creation failures are caught.
                val strengthInt = intent.getIntExtra(
                    "const.virtualizer_strength", 0
                )
                if (preferenceUtils.getBoolean("const.virtualizer_status")) {
                    try {
                        if (virtualizer == null) {
                            virtualizer = exoPlayer?.let {
                                Virtualizer(
                                    audioPriority, it.audioSessionId
                                )
                            }
                            virtualizer?.setEnabled(true)
                        }
                        virtualizer?.setStrength(strengthInt.toShort())
                    } catch (_: Exception) {
                    }
                }
            }

            "const.set_timmer" -> {
                // savedTimer is the countdown length in milliseconds. A running timer is cancelled
                // and its clock hidden before anything new starts, so at most one timer is live.
                val savedTimer = intent.getLongExtra("const.set_timmer", 0L)
                sleepTimer?.let {
                    it.cancel()
                    countDownClock?.let { clock ->
                        clock.visibility = View.GONE
                        countDownClock?.stopCountDown()
                    }
                }
                // Example: 1,800,000 ms gives one-second ticks for thirty minutes and then the
                // stop action. A value of 0 only cancels.
                if (savedTimer.toInt() != 0) {
                    // Each tick keeps the time left in savedPosition, from which a reopened player
                    // resumes its clock. onFinish sends the stop action so the normal stop path runs.
                    sleepTimer = object : CountDownTimer(savedTimer, 1000L) {
                        override fun onTick(millisUntilFinished: Long) {
                            savedPosition = millisUntilFinished
                        }

                        override fun onFinish() {
                            val stopIntent =
                                Intent(this@MusicPlayerService, MusicPlayerService::class.java)
                            stopIntent.action = "const.action_stop"
                            startService(stopIntent)
                        }
                    }
                    countDownClock?.let { clock ->
                        clock.visibility = View.VISIBLE
                        countDownClock?.startCountDown(savedTimer)
                    }
                    sleepTimer?.start()
                } else {
                    sleepTimer?.cancel()
                }
            }

            "const.equalizer_status" -> {
                applyEqualizer()
            }

            "ACTION_SHAKE" -> {
                // Sent when the shake setting changes. registerShakeDetector stops any running
                // detector first, so toggling on twice does not stack listeners.
                if (preferenceUtils.getBoolean("PREF_SHAKE")) {
                    registerShakeDetector()
                } else {
                    ShakeDetector.stop()
                }
            }

            "const.action_restart_music" -> {
                // Acts only in an active session, and seeks to 0 only while playing. A paused
                // player is left where it is.
                if (!isSessionActive) {
                    return START_NOT_STICKY
                }
                exoPlayer?.let {
                    if (it.isPlaying) {
                        exoPlayer?.seekTo(0)
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Fills the views handed in with the current position and duration, title, art, play state and
     * favorite state. The titleView check skips all work when those views have not been set.
     */
    @SuppressLint("SetTextI18n")
    fun updateNowPlayingUi() {
        if (titleView != null) {
            lottieAnimation?.cancelAnimation()
            timeTextView?.text =
                "${exoPlayer?.let { AppUtils.formatTime(it.currentPosition) }} : ${
                    exoPlayer?.let { AppUtils.formatTime(it.duration) }
                }"
            titleView?.text = getCurrentItem()?.title
            if (isPlaying) {
                lockScreenButton?.setImageResource(R.drawable.icon_pause_lockscreen)
            } else {
                lockScreenButton?.setImageResource(R.drawable.icon_play_lockscreen)
            }
            // Album art is loaded from the MediaStore album-art URI with the item's albumId
            // appended. If the load fails, the default thumbnail is shown.
            albumCircleImage?.let { imageView ->
                val request = Glide.with(this).load(
                    getCurrentItem()?.let { item ->
                        ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"),
                            item.albumId
                        )
                    }
                )
                val drawable = resources.getDrawable(R.drawable.ic_thumb_music_default)
                val defaultBitmap: Bitmap
                // A drawable that is not a bitmap, such as a vector, is drawn into a new ARGB_8888
                // bitmap at its intrinsic size, so a bitmap goes to error() either way.
                if (drawable is BitmapDrawable) {
                    defaultBitmap = drawable.bitmap
                } else {
                    defaultBitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(defaultBitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
                request.error(defaultBitmap).into(imageView)
            }
            // Runs one tick at once and schedules another. Each tick then keeps reposting itself
            // while playing.
            circularProgressUpdater.run()
            circularSeekBar?.postDelayed(circularProgressUpdater, updateIntervalMs)
            updatePlayButtons()
            updateLockScreenArt()
            // Lottie progress 1 shows the favorite state and 0 the normal one.
            lottieAnimation?.setProgress(if (isFavorite()) 1f else 0f)
        }
    }

    /**
     * Only with a player: marks the current item in the queue list, reports currentIndex to the
     * adapter's listener, and redraws the list.
     */
    fun updateNowPlayingAdapter() {
        if (exoPlayer != null) {
            nowPlayingAdapter?.apply {
                selectedItem = getCurrentItem()
                songIndexListener.invoke(currentIndex)
                notifyDataSetChanged()
            }
        }
    }

    /** The full player screen hands over its views; refreshPlayerViews fills them. */
    fun updateFullPlayerViews(
        coordinator: CoordinatorLayout?, title: TextView?, artist: TextView?, position: TextView?,
        duration: TextView?, seekBar: SeekBar?, playPause: ImageView?, favorite: ImageButton?, albumArt: ImageView?
    ) {
        coordinatorLayout = coordinator
        titleTextView = title
        artistTextView = artist
        positionTextView = position
        durationTextView = duration
        this.seekBar = seekBar
        playBigImage = playPause
        favoriteButton = favorite
        albumArtView = albumArt
    }

    /**
     * Does nothing until updateFullPlayerViews has supplied a title view. It then fills the screen
     * and starts the seek bar updater.
     */
    fun refreshPlayerViews() {
        if (titleTextView != null) {
            titleTextView?.text = getCurrentItem()?.title
            artistTextView?.text = getCurrentItem()?.artist
            albumArtView?.let { imageView ->
                GlideApp.with(this).load(
                    getCurrentItem()?.let { item ->
                        ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"),
                            item.albumId
                        )
                    }
                )
                    .placeholder(R.drawable.icon_song_transparent)
                    .into(imageView)
            }
            val duration = exoPlayer?.duration?.toInt()
            val currentPosition = exoPlayer?.currentPosition?.toInt()
            // The max is set before the progress because ProgressBar clamps progress to its max. A
            // position past the old max would otherwise be cut short.
            if (duration != null) {
                seekBar?.max = duration
                durationTextView?.text = AppUtils.formatTime(duration)
            }
            if (currentPosition != null) {
                seekBar?.progress = currentPosition
                positionTextView?.text = AppUtils.formatTime(currentPosition)
            }
            smallProgressRunnable.run()
            seekBar?.postDelayed(smallProgressRunnable, updateIntervalMs)
            updatePlayButtons()
            // Each call queries the favorites table through isFavorite.
            favoriteButton?.setImageResource(if (isFavorite()) R.drawable.icon_favorite_on else R.drawable.icon_favorite)
        }
    }

    /**
     * Binds the current song, play state and progress to the bottom player, then starts its bar
     * updater. Visibility follows isSessionActive, so after a stop the bar stays hidden.
     */
    fun updateBottomPlayer() {
        if (bottomPlayerView != null) {
            val currentItem = getCurrentItem()
            if (currentItem != null) {
                if (bottomPlayerView != null) {
                    bottomPlayerView?.bindItem(currentItem)
                }
            }
            bottomPlayerView?.setPlayerState(isPlaying)
            bottomPlayerView?.visibility =
                if (isSessionActive) View.VISIBLE else View.GONE
            val duration = exoPlayer?.duration?.toInt()
            val currentPosition = exoPlayer?.currentPosition?.toInt()
            if (duration != null) {
                progressBar?.max = duration
            }
            if (currentPosition != null) {
                progressBar?.progress = currentPosition
            }
            progressBarUpdater.run()
            progressBar?.postDelayed(progressBarUpdater, updateIntervalMs)
        }
    }

    /**
     * The bar is found inside the given view by R.id.progressTimer. Passing null clears both
     * references.
     */
    fun setBottomPlayerView(musicBottomPlayerView: MusicBottomPlayerView?) {
        this.bottomPlayerView = musicBottomPlayerView
        this.progressBar = musicBottomPlayerView?.findViewById(R.id.progressTimer)
    }

    /**
     * Only one detector listener is kept, because the detector is stopped before it is started.
     * Each accepted shake skips to the next track.
     */
    fun registerShakeDetector() {
        ShakeDetector.stop()
        ShakeDetector.start(
            this,
            object : ShakeDetector.OnShakeListener {
                override fun onShake() {
                    val now = SystemClock.elapsedRealtime()
                    // Example: shakes at 10,000 and 10,600 ms elapsed skip only once. A third
                    // shake at 11,200 ms skips again, because at least 1,000 ms have passed since
                    // the stamp set after the first skip.
                    if (now - lastShakeTime < 1000) return
                    playNextTrack()
                    lastShakeTime = SystemClock.elapsedRealtime()
                }
            }
        )
        ShakeDetector.update(
            1f, preferenceUtils.getIntOrDefault("PREF_SHAKE_COUNT", -1)
        )
    }

    /**
     * Picks the next index from the shuffle and loop preferences, then restarts playback through
     * playCurrentSong. Loop mode 0 stops at the end, 999 wraps to the start, 1 replays the same
     * song, and any other value changes nothing. CloseDialogEvent is posted on every path, even
     * with an empty queue.
     */
    fun playNextTrack() {
        playbackStarted = false
        if (playlist.isEmpty()) {
            showResourceToast(R.string.txt_no_playlist_play)
        } else if (preferenceUtils.getBoolean("const.shuffle_mode")) {
            // nextInt(size) gives 0 to size-1. With 5 songs that is 0 to 4, and the current song
            // may be picked again.
            currentIndex = (Random().nextInt(playlist.size - 1 - 0 + 1) + 0)
            playCurrentSong()
        } else {
            when (preferenceUtils.getInt("const.loop_mode")) {
                0 -> {
                    if (currentIndex < playlist.size - 1) {
                        currentIndex++
                        this.playCurrentSong()
                    } else {
                        // At the last song in mode 0 the queue has ended. If playback has already
                        // stopped, as when STATE_ENDED calls this, the stop action tears the
                        // session down. A manual skip while still playing only shows the toast.
                        showResourceToast(R.string.txt_last_songs)
                        if (!isPlaying) {
                            EventBus.getDefault().post(
                                StopServiceEvent(
                                    1,
                                    true
                                )
                            )
                            val intent =
                                Intent(this, MusicPlayerService::class.java)
                            intent.action = "const.action_stop"
                            this.startService(intent)
                        }
                    }
                }

                999 -> {
                    if (currentIndex < playlist.size - 1) {
                        currentIndex++
                    } else {
                        currentIndex = 0
                    }
                    playCurrentSong()
                }

                1 -> {
                    this.playCurrentSong()
                }
            }
        }
        EventBus.getDefault().post(CloseDialogEvent(true))
    }

    /**
     * Mirror of playNextTrack: mode 0 stops at the first song with a toast and never stops the
     * session, 999 wraps to the last song, and 1 replays the current one.
     */
    fun playPreviousTrack() {
        playbackStarted = false
        if (playlist.isEmpty()) {
            showResourceToast(R.string.txt_no_playlist_play)
        } else if (preferenceUtils.getBoolean("const.shuffle_mode")) {
            currentIndex = (Random().nextInt(playlist.size - 1 - 0 + 1) + 0)
            playCurrentSong()
        } else {
            when (preferenceUtils.getInt("const.loop_mode")) {
                0 -> {
                    if (currentIndex > 0) {
                        currentIndex--
                        playCurrentSong()
                    } else {
                        showResourceToast(R.string.txt_first_song)
                    }
                }

                999 -> {
                    if (currentIndex > 0) {
                        currentIndex--
                    } else {
                        // Example: with 4 songs, index 0 wraps to 3.
                        currentIndex = playlist.size - 1
                    }
                    playCurrentSong()
                }

                1 -> {
                    this.playCurrentSong()
                }
            }
        }
        EventBus.getDefault().post(CloseDialogEvent(true))
    }

    /**
     * The sticky subscription means the last ShowLockScreenEvent is also delivered when the
     * service registers. The lock screen opens only while the application's isLoaded flag is
     * false, the lock screen preference is on and music is playing. NEW_TASK is needed because a
     * service context starts the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun eventScreen(screenEvent: ShowLockScreenEvent) {
        val application = this.application as BaseApplication
        if (!application.isLoaded && preferenceUtils.getBoolean("PREF_LOCK_SCREEN") && isPlaying) {
            val intent = Intent(this, ActivityLookScreen::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
    }

    /**
     * BACKGROUND_LOCKSCREEN 0 shows blurred album art. Any other value, or a failed load, shows
     * the application's shared background bitmap.
     */
    @Suppress("UNCHECKED_CAST")
    @SuppressLint("CheckResult")
    fun updateLockScreenArt() {
        if (preferenceUtils.getInt("BACKGROUND_LOCKSCREEN") == 0) {
            // The signature is the number of whole days since the epoch, the milliseconds divided
            // by 86,400,000. Glide's cached art for a URI is therefore used until that day number
            // changes, and the image is then fetched again.
            GlideApp.with(this).asBitmap().centerCrop()
                .load(
                    getCurrentItem()?.let { item ->
                        ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"),
                            item.albumId
                        )
                    }
                )
                .signature(
                    ObjectKey(
                        (System.currentTimeMillis() / (1000 * 60 * 60 * 24))
                    )
                )
                .into(object : CustomTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    backgroundImage?.setImageBitmap(
                        BaseApplication.getInstance().backgroundBitmap
                    )
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Blurs the loaded bitmap with radius 100 into backgroundImage, using that
                    // view's context.
                    Blurry.with(backgroundImage?.context)
                        .radius(100)
                        .from(resource)
                        .into(backgroundImage)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        } else {
            backgroundImage?.setImageBitmap(
                BaseApplication.getInstance().backgroundBitmap
            )
        }
    }

    /**
     * Each call tears down the old player and builds a new one, so the audio session id changes
     * per song and the READY handler recreates the effects. With an empty queue it returns before
     * touching the player.
     */
    fun playCurrentSong() {
        playbackStarted = false
        if (playlist.isEmpty() || getCurrentItem() == null) return
        this.releasePlayer()
        // A missing file is skipped to the next one in list order, past the end only in loop mode
        // 999 (mode 1 skips it too); when none is left the stop action runs. This loop replaces
        // the old playNextTrack recursion, so the tables below count one song per start.
        var tries = 0
        // Example: with 4 songs in mode 0 at index 1, where files 1 and 2 are missing, the index
        // moves to 2 and then 3. If song 3 also lacks its file, the index is the last one and the
        // stop action runs.
        while (!File(playlist[currentIndex].path).exists()) {
            if (++tries >= playlist.size ||
                (currentIndex == playlist.size - 1 && preferenceUtils.getInt("const.loop_mode") != 999)
            ) {
                showResourceToast(R.string.txt_file_not_found)
                startService(Intent(this, MusicPlayerService::class.java).setAction("const.action_stop"))
                return
            }
            currentIndex = (currentIndex + 1) % playlist.size
        }
        // setHandleAudioBecomingNoisy makes ExoPlayer pause on its own when output becomes noisy,
        // such as when headphones are unplugged. The listener drives the READY and ENDED handling.
        exoPlayer = SimpleExoPlayer.Builder(this)
            .build().apply {
                setAudioAttributes(audioAttributes, false)
                setHandleAudioBecomingNoisy(true)
                addListener(PlayerEventListener())
            }
        val currentPath = playlist[currentIndex].path
        try {
            mediaSource =
                createMediaSource(Uri.parse(currentPath), "0")
            exoPlayer?.prepare(mediaSource as MediaSource)
            // If focus is not granted, the song stays prepared but paused. A later togglePlayPause
            // asks for focus again.
            if (audioManager!!.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                exoPlayer?.play()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Records the song in the last-playing table and then the most-playing table. After this
        // the two fields point at the most-playing table, which is why isFavorite rebinds them
        // before each lookup.
        playlistSongHelper = PlaylistSongSqLiteHelperDatabase(
            this, "TABLE_LAST_PLAYING"
        )
        playlistMusicDb = PlaylistMusicDatabase(playlistSongHelper!!)
        playlistMusicDb?.addOrUpdateSong(getCurrentItem())
        EventBus.getDefault()
            .post(RefreshLastPlayingMusicDatabaseEvent(true))
        playlistSongHelper = PlaylistSongSqLiteHelperDatabase(
            this, "TABLE_MOST_PLAYING"
        )
        playlistMusicDb = PlaylistMusicDatabase(playlistSongHelper!!)
        playlistMusicDb?.addSongToMostPlaying(getCurrentItem())
    }

    /**
     * Replaces the queue with list, starting at index i, and opens the player screen. act only
     * serves as the Intent's context; the service starts the activity, hence NEW_TASK.
     */
    fun playFromList(act: Activity, list: ArrayList<MusicItem>, i: Int) {
        stopOtherPlayers()
        currentIndex = i
        playlist.clear()
        playlist.addAll(list)
        // startService delivers the setdata intent asynchronously through onStartCommand. When
        // called on the main thread, playCurrentSong below runs before the notification is built.
        sendSetDataIntent()
        playCurrentSong()
        val intent = Intent(act, ActivityMusicPlayer::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Rewrites title and artist on the stored builder and swaps the play/pause icon. It expects
     * the setdata branch to have created notificationBuilder whenever a player exists.
     */
    @SuppressLint("RestrictedApi")
    fun updateNotification() {
        val songTitle =
            if (playlist.isNotEmpty()) {
                playlist[currentIndex].title.toString()
            } else {
                getString(R.string.txt_songss)
            }
        val songArtist =
            if (playlist.isNotEmpty()) {
                playlist[currentIndex].artist.toString()
            } else {
                getString(R.string.txt_title_artists)
            }
        notificationBuilder?.setContentTitle(songTitle)
        notificationBuilder?.setContentText(songArtist)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (exoPlayer != null) {
            if (isPlaying) {
                notificationBuilder?.setOngoing(true)
                // mActions and mInt1 are restricted fields of the compat builder, hence
                // RestrictedApi. Index 1 is the play/pause action added second. While playing, the
                // service re-enters the foreground.
                notificationBuilder!!.mActions[1]?.iconCompat?.mInt1 =
                    R.drawable.ic_notify_pause
                notificationManager.notify(
                    notificationId, notificationBuilder?.build()
                )
                startForeground(notificationId, notificationBuilder!!.build())
            } else {
                notificationBuilder?.setOngoing(false)
                notificationBuilder!!.mActions[1].iconCompat?.mInt1 =
                    R.drawable.ic_notify_play
                // stopForeground(false) keeps the notification shown while leaving the foreground.
                // Together with setOngoing(false), this lets the user dismiss a paused player.
                stopForeground(false)
                notificationManager.notify(
                    notificationId, notificationBuilder?.build()
                )
            }
        }
    }

    /**
     * Turns the shuffle preference on and keeps it on for later next and previous calls, then
     * starts at a random index in the new list.
     */
    fun playShuffled(list: ArrayList<MusicItem>) {
        stopOtherPlayers()
        playlist.clear()
        preferenceUtils.putBoolean(
            "const.shuffle_mode", true
        )
        playlist.addAll(list)
        currentIndex = (Random().nextInt(playlist.size - 1 - 0 + 1) + 0)
        sendSetDataIntent()
        playCurrentSong()
    }

    /**
     * Pauses if playing. Otherwise it resumes only after audio focus is granted, and does nothing
     * when there is no player.
     */
    fun togglePlayPause() {
        if (exoPlayer != null) {
            if (isPlaying) {
                exoPlayer?.pause()
            } else if (audioManager!!.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                exoPlayer?.play()
            }
        }
    }

    /**
     * Refreshes every attached view and the notification after a track change. The READY handler
     * calls it once per new player.
     */
    fun refreshAllViews() {
        lyricsViewer?.updateLyrics()
        updateBottomPlayer()
        refreshPlayerViews()
        updateNowPlayingAdapter()
        updateNotification()
        updateNowPlayingUi()
        EventBus.getDefault().post(ShowLyricEvent(false))
    }

    /**
     * Constants from AudioManager: -1 is permanent focus loss, -2 transient loss and 1 gain.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            -2, -1 -> {
                // Only a loss that actually paused an active session sets pausedByFocusLoss.
                if (isSessionActive && isPlaying) {
                    pausedByFocusLoss = true
                    togglePlayPause()
                }
                return
            }

            1 -> {
                // Resumes only when that loss caused the pause, the player is still paused and
                // PREF_END_CALL is on. The flag is cleared once the paused state is confirmed,
                // whether or not playback resumes.
                if (pausedByFocusLoss) {
                    if (!isPlaying) {
                        pausedByFocusLoss = false
                        if (preferenceUtils.getBoolean("PREF_END_CALL")) {
                            togglePlayPause()
                        }
                    }
                }
                return
            }

            else -> {
                // Other codes, such as the ducking loss -3, pause directly without setting
                // pausedByFocusLoss, so a later gain does not resume playback.
                exoPlayer?.pause()
                return
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onDeleteSong(deleteSong: DeleteSongEvent) {
        // This removes the first equal item; the index moves back when an earlier song or the
        // last one goes, so it keeps pointing at the same song or at the new last one.
        val index = playlist.indexOf(deleteSong.musicItem)
        playlist.remove(deleteSong.musicItem)
        // Example: with [A, B, C] at index 2 playing C, deleting A gives index 1, still C.
        // Deleting C itself gives index 1, the new last song B.
        if (index in 0 until currentIndex || currentIndex >= playlist.size) currentIndex = maxOf(0, currentIndex - 1)
    }

    /**
     * Releases the session and player, stops shake and timer, and unregisters EventBus and the
     * three receivers registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaSession.isActive = false
        mediaSession.release()
        isSessionActive = false
        releasePlayer()
        ShakeDetector.stop()
        sleepTimer?.cancel()
        EventBus.getDefault().unregister(this)
        unregisterReceiver(broadcastControl)
        unregisterReceiver(screenActionReceiver)
        unregisterReceiver(headsetReceiver)
    }

    /**
     * Sticky, so a ControlEvent posted before registration is replayed on register. Stop goes
     * through startService so that the onStartCommand stop branch stays the one teardown path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: ControlEvent) {
        when (event.action) {
            "const.action_toggle_play_music" -> {
                this.togglePlayPause()
                return
            }

            "const.action_stop" -> {
                val intent =
                    Intent(this, MusicPlayerService::class.java)
                intent.action = "const.action_stop"
                this.startService(intent)
                return
            }

            "const.action_next_music" -> {
                this.playNextTrack()
                return
            }

            "const.action_prive_music" -> {
                this.playPreviousTrack()
                return
            }

            else -> return
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onLoveSong(item: LoveSongEvent) {
    }

    /**
     * A non-empty queue just grows at the end without interrupting the current song. An empty one
     * starts a new session at index 0.
     */
    fun appendToPlaylist(lstMusicItem: ArrayList<MusicItem>) {
        stopOtherPlayers()
        if (playlist.size > 0) {
            playlist.addAll(lstMusicItem)
            return
        }
        currentIndex = 0
        playlist.addAll(lstMusicItem)
        sendSetDataIntent()
        playCurrentSong()
    }

    /**
     * Sets the big player, lock screen and bottom player controls to match isPlaying. Each view is
     * skipped when it is not attached.
     */
    fun updatePlayButtons() {
        if (isPlaying) {
            playBigImage?.setImageResource(R.drawable.icon_pause_big)
            lockScreenButton?.setImageResource(R.drawable.icon_pause_lockscreen)
        } else {
            playBigImage?.setImageResource(R.drawable.icon_play_big)
            lockScreenButton?.setImageResource(R.drawable.icon_play_lockscreen)
        }
        bottomPlayerView?.setPlayerState(isPlaying)
    }

    /**
     * Binds the helper back to the favorites table on every call, because playCurrentSong leaves
     * it on the most-playing table. It returns false when findSong finds nothing for the current
     * item.
     */
    fun isFavorite(): Boolean {
        this.playlistSongHelper =
            PlaylistSongSqLiteHelperDatabase(this, "DEFAULT_FAVORITE")
        this.playlistMusicDb = PlaylistMusicDatabase(playlistSongHelper!!)
        val currentItem = getCurrentItem()
        return (playlistMusicDb!!.findSong(currentItem) != null)
    }

    /**
     * When on, it creates a BassBoost on the current player's audio session with the stored
     * strength. Without a player the field becomes null. When off, any existing effect is
     * released.
     */
    fun applyBassBoost() {
        if (preferenceUtils.getBoolean("const.bassboster_status")) {
            try {
                bassBoost = exoPlayer?.let { BassBoost(audioPriority, it.audioSessionId) }
                bassBoost?.setEnabled(true)
                bassBoost?.setStrength(
                    preferenceUtils.getInt("const.bassboster_strength").toShort()
                )
            } catch (_: Exception) {
            }
        } else {
            if (bassBoost != null) {
                bassBoost!!.release()
                bassBoost = null
            }
        }
    }

    /**
     * Same shape as applyBassBoost, for the virtualizer and its stored strength.
     */
    fun applyVirtualizer() {
        if (preferenceUtils.getBoolean("const.virtualizer_status")) {
            try {
                virtualizer = exoPlayer?.let {
                    Virtualizer(audioPriority, it.audioSessionId)
                }
                virtualizer?.setEnabled(true)
                virtualizer?.setStrength(
                    preferenceUtils.getInt("const.virtualizer_strength").toShort()
                )
            } catch (_: Exception) {
            }
        } else {
            if (virtualizer != null) {
                virtualizer!!.release()
                virtualizer = null
            }
        }
    }

    /**
     * When on, any existing equalizer is released and a new one is built on the current session,
     * then the saved preset is applied. When off, the effect is released.
     */
    fun applyEqualizer() {
        if (preferenceUtils.getBoolean("const.equalizer_status")) {
            if (equalizer != null) {
                equalizer?.release()
                equalizer = null
            }
            try {
                equalizer = exoPlayer?.let { Equalizer(audioPriority, it.audioSessionId) }
                // The settings string resets the equalizer to no preset (-1), five bands, each at
                // level 0, a flat start before the preset is applied.
                equalizer?.setProperties(Equalizer.Settings("Equalizer;curPreset=-1;numBands=5;band1Level=0;band2Level=0;band3Level=0;band4Level=0;band5Level=0;"))
                equalizer?.setEnabled(true)
                applyEqualizerPreset(
                    preferenceUtils.getInt("const.preset_number")
                )
            } catch (_: Exception) {
            }
        } else {
            if (equalizer != null) {
                equalizer!!.release()
                equalizer = null
            }
        }
    }

    /**
     * Reloads presetList from the database, then applies presetNumber while the equalizer
     * preference is on, creating the effect if needed. When the preference is off it releases the
     * equalizer instead.
     */
    fun applyEqualizerPreset(presetNumber: Int) {
        presetList.clear()
        equalizerDaoDb?.let {
            val presets = it.presets
            presetList.addAll(presets)
        }
        if (preferenceUtils.getBoolean("const.equalizer_status")) {
            if (equalizer == null) {
                try {
                    equalizer = exoPlayer?.let { Equalizer(audioPriority, it.audioSessionId) }
                    equalizer?.setProperties(Equalizer.Settings("Equalizer;curPreset=-1;numBands=5;band1Level=0;band2Level=0;band3Level=0;band4Level=0;band5Level=0;"))
                    equalizer?.setEnabled(true)
                } catch (_: Exception) {
                }
            }
            // Numbers below 10 are the equalizer's built-in presets
            if (presetNumber < 10) {
                equalizer?.usePreset(presetNumber.toShort())
                return
            }
            // Example: preset 12 reads presetList[12] and sets bands 0 to 4 from slider0 to
            // slider4. The list must have more entries than the preset number.
            val presetEqualizerItem = presetList[presetNumber]
            equalizer?.setBandLevel(0, presetEqualizerItem.slider0.toShort())
            equalizer?.setBandLevel(1, presetEqualizerItem.slider1.toShort())
            equalizer?.setBandLevel(2, presetEqualizerItem.slider2.toShort())
            equalizer?.setBandLevel(3, presetEqualizerItem.slider3.toShort())
            equalizer?.setBandLevel(4, presetEqualizerItem.slider4.toShort())
            return
        }
        if (equalizer != null) {
            equalizer!!.release()
            equalizer = null
        }
    }

    /**
     * Returns null only for an empty queue. An index past the end returns the first song instead
     * of failing.
     */
    fun getCurrentItem(): MusicItem? {
        if (playlist.isEmpty()) {
            return null
        }
        if (currentIndex < playlist.size) {
            return playlist[currentIndex]
        }
        return playlist[0]
    }

    /**
     * Inserts after the current song. Example: at index 2, three new items land at 3, 4 and 5. An
     * empty queue starts playback from the new list.
     */
    fun enqueueNext(list: ArrayList<MusicItem>) {
        stopOtherPlayers()
        if (playlist.size > 0) {
            playlist.addAll(currentIndex + 1, list)
        } else {
            currentIndex = 0
            playlist.addAll(list)
            sendSetDataIntent()
            playCurrentSong()
        }
    }

    /** Moves a queue item (drag on the queue screen); the playing song keeps playing. */
    fun moveItem(from: Int, to: Int) {
        // Example: [A, B, C] playing A, moving 0 to 2 gives [B, C, A] and currentIndex 2. indexOf
        // uses equality, so with duplicates the first match wins.
        if (from == to) return
        val current = getCurrentItem()
        playlist.add(to, playlist.removeAt(from))
        currentIndex = playlist.indexOf(current)
        nowPlayingAdapter?.setItems(playlist)
    }

    /** Empties the queue but for the playing song. */
    fun clearQueue() {
        // An empty queue is left as is. Otherwise only the current song remains, at index 0.
        val current = getCurrentItem() ?: return
        playlist.clear()
        playlist.add(current)
        currentIndex = 0
        nowPlayingAdapter?.setItems(playlist)
    }

    /**
     * Inserts one song right after the current one. Without a queue it only shows a toast.
     */
    fun addNextItem(musicItem: MusicItem) {
        if (playlist.size > 0) {
            playlist.add(currentIndex + 1, musicItem)
            showResourceToast(R.string.txt_done)
            return
        }
        showResourceToast(R.string.txt_no_playlist_play)
    }

    /**
     * False when there is no player. ExoPlayer's isPlaying is true only while audio is actually
     * advancing, not while paused or buffering.
     */
    val isPlaying: Boolean
        get() = exoPlayer?.isPlaying ?: false

    /**
     * Updates the position text at once instead of waiting for the next tick.
     */
    fun seekTo(pos: Int) {
        if (exoPlayer != null) {
            exoPlayer?.seekTo(pos.toLong())
            positionTextView?.text =
                exoPlayer?.let { AppUtils.formatTime(it.currentPosition) }
        }
    }

    /**
     * Routes through onStartCommand so the notification is built by the setdata branch.
     */
    fun sendSetDataIntent() {
        val setDataIntent =
            Intent(this, MusicPlayerService::class.java)
        setDataIntent.action = "const.action_setdata_player"
        startService(setDataIntent)
    }

    /**
     * Sends stop actions to the video and YouTube services so that only one player runs at a time.
     */
    fun stopOtherPlayers() {
        Intent(this, VideoPlayerService::class.java).apply {
            action = "ACTION_STOP_SERVICE_VIDEO"
            startService(this)
        }
        Intent(this, YoutubePlayerService::class.java).apply {
            action = "youtubeAction.STOP_SERVICE"
            startService(this)
        }
    }

    /**
     * Stops and releases the player, then zeroes every progress view and removes its pending
     * updater, so no tick repaints a bar after the player is gone.
     */
    @SuppressLint("SetTextI18n")
    fun releasePlayer() {
        try {
            if (exoPlayer != null) {
                exoPlayer?.stop()
                exoPlayer?.release()
                playbackStarted = false
                exoPlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        seekBar?.let {
            it.progress = 0
            it.removeCallbacks(smallProgressRunnable)
        }
        circularSeekBar?.let {
            it.setProgress(0f)
            it.removeCallbacks(circularProgressUpdater)
        }
        progressBar?.let {
            it.progress = 0
            it.removeCallbacks(progressBarUpdater)
        }
        positionTextView?.let {
            it.text = "00:00"
            it.removeCallbacks(smallProgressRunnable)
        }
    }

    /**
     * onPlay and onPause both call togglePlayPause, so the result depends on the current state
     * rather than on the command.
     */
    private inner class MusicMediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            togglePlayPause()
        }

        override fun onPause() {
            togglePlayPause()
        }

        override fun onSkipToNext() {
            playNextTrack()
        }

        override fun onSkipToPrevious() {
            playPreviousTrack()
        }
    }

    /**
     * Supports only plain prepare. Preparing with no queue shows a toast and stops the service. In
     * shuffle mode a random index is chosen before playing.
     */
    private inner class MusicPlaybackPreparer : MediaSessionConnector.PlaybackPreparer {
        override fun getSupportedPrepareActions(): Long = PlaybackStateCompat.ACTION_PREPARE

        override fun onPrepare(playWhenReady: Boolean) {
            if (getCurrentItem() == null) {
                showResourceToast(R.string.txt_no_playlist_play)
                this@MusicPlayerService.stopSelf()
            } else if (preferenceUtils.getBoolean(
                    "const.shuffle_mode"
                )
            ) {
                currentIndex =
                    (Random().nextInt(playlist.size - 1 - 0 + 1) + 0)
                playCurrentSong()
            } else {
                playCurrentSong()
            }
        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onCommand(
            player: Player,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean = false
    }

    private inner class PlayerEventListener : Player.Listener {
        @Deprecated("Deprecated in Java")
        override fun onLoadingChanged(isLoading: Boolean) {
        }

        /**
         * A playback error skips to the next track using the normal loop rules.
         */
        override fun onPlayerError(error: PlaybackException) {
            Log.e("Error", error.toString())
            this@MusicPlayerService.playNextTrack()
        }

        @Deprecated("Deprecated in Java")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The song finished. playNextTrack decides between the next song, a wrap, a repeat or
            // the end-of-list stop.
            if (playbackState == Player.STATE_ENDED) {
                playbackStarted = false
                EventBus.getDefault().post(CloseDialogEvent(true))
                playNextTrack()
            } else if (playbackState == Player.STATE_READY) {
                // One-time setup per player: attach the connector, announce the song, recreate
                // effects on the new audio session and load art. playbackStarted keeps later READY
                // states, such as after seeks, from repeating it.
                if (!playbackStarted) {
                    mediaSessionConnector.setPlayer(exoPlayer)
                    EventBus.getDefault().post(NowPlayingEvent(getCurrentItem(), null))
                    applyEqualizer()
                    applyBassBoost()
                    applyVirtualizer()
                    albumArtView?.let { imageView ->
                        GlideApp.with(this@MusicPlayerService).load(
                            getCurrentItem()?.let { item ->
                                ContentUris.withAppendedId(
                                    Uri.parse("content://media/external/audio/albumart"),
                                    item.albumId
                                )
                            }
                        )
                            .placeholder(R.drawable.icon_song_transparent)
                            .into(imageView)
                    }
                    // Hands the art bitmap to MusicArtWorkTarget along with this service.
                    GlideApp.with(this@MusicPlayerService).asBitmap()
                        .load(
                            getCurrentItem()?.let { item ->
                                ContentUris.withAppendedId(
                                    Uri.parse("content://media/external/audio/albumart"),
                                    item.albumId
                                )
                            }
                        )
                        .into(MusicArtWorkTarget(this@MusicPlayerService))
                    this@MusicPlayerService.refreshAllViews()
                    playbackStarted = true
                }
                Log.e("PlayWhenReady", playWhenReady.toString())
                // Restarts the updaters, which stop reposting while paused. Each is started only
                // when its view is attached, and its max is set from the duration.
                if (playWhenReady) {
                    if (this@MusicPlayerService.seekBar != null) {
                        smallProgressRunnable.run()
                        exoPlayer?.duration?.toInt()?.also { seekBar?.max = it }
                        seekBar?.postDelayed(smallProgressRunnable, updateIntervalMs)
                    }
                    if (this@MusicPlayerService.circularSeekBar != null) {
                        circularProgressUpdater.run()
                        exoPlayer?.duration?.toFloat()?.also { circularSeekBar?.setMax(it) }
                        circularSeekBar?.postDelayed(circularProgressUpdater, updateIntervalMs)
                    }
                    if (this@MusicPlayerService.progressBar != null) {
                        progressBarUpdater.run()
                        exoPlayer?.duration?.toInt()?.also { progressBar?.max = it }
                        progressBar?.postDelayed(progressBarUpdater, updateIntervalMs)
                    }
                }
                // Runs on every READY, including after seeks and resumes, so buttons and
                // notification follow the play state.
                updatePlayButtons()
                updateNotification()
            }
        }
    }
}
