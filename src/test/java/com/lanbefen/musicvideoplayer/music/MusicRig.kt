/*
 * Builds, in Robolectric, the world the music tests need. It writes three short WAV files and
 * creates a single MusicPlayerService. Binding to that service is wired to the real instance, and
 * intents the app starts are routed to it by hand. Tests open screens with open, move time with
 * idle or runUntil, and must call close so screens, the service and EventBus state are torn down
 * before the next test. PacedAudioTrack replaces the stock AudioTrack shadow, so the played
 * position, and with it the end of a song, follows the simulated clock.
 */
package com.lanbefen.musicvideoplayer.music

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.os.SystemClock
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import org.robolectric.Robolectric
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/**
 * A created MusicPlayerService that screens bind to, over three half-second WAV files; the test
 * plays the system's part: started-service intents go to the service, the main looper (and the
 * clock the player's thread reads) runs on request.
 */
class MusicRig(folder: File) {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One service instance lives for the whole rig; every screen, intent and assertion goes to it.
     */
    private val controller = Robolectric.buildService(MusicPlayerService::class.java).create()
    val service: MusicPlayerService = controller.get()
    /**
     * Each song gets id index + 1 and the title "Song <index>", which the tests check against.
     */
    val songs = ArrayList((0..2).map { song(it, wav(File(folder, "song$it.wav"))) })

    init {
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Any bind to MusicPlayerService returns this service's own binder, so screens control the
        // same instance the tests inspect.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, MusicPlayerService::class.java),
            ComponentName(app, MusicPlayerService::class.java), service.onBind(Intent())
        )
        // Binds to these services return false, so screens that also try them get no connection.
        shadowApp.declareComponentUnbindable(ComponentName(app, VideoPlayerService::class.java))
        shadowApp.declareComponentUnbindable(ComponentName(app, YoutubePlayerService::class.java))
        // Unbinding then does not call onServiceDisconnected, as with a real unbind.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false)
    }

    private val screens = ArrayList<ActivityController<*>>()

    /** Starts a screen as the user would see it (bound to the service once the looper ran). */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val screen = Robolectric.buildActivity(type, intent).setup()
        screens.add(screen)
        idle()
        return screen.get()
    }

    /** Stops the music and takes everything off the process-wide EventBus. */
    fun close() {
        // Screens are torn down before the service is stopped, and ones a test already finished
        // are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // The stop action goes through startCommand like any other intent, but only while the
        // service still exists.
        if (!serviceDestroyed) controller.withIntent(Intent("const.action_stop")).startCommand(0, 0)
        destroyService()
        // EventBus is a process-wide singleton, so sticky events left here would reach the next
        // test's screens.
        EventBus.getDefault().removeAllStickyEvents()
    }

    private var serviceDestroyed = false

    /** The system destroys the service as it is (once). */
    fun destroyService() {
        if (!serviceDestroyed) controller.destroy()
        serviceDestroyed = true
    }

    fun song(id: Int, path: String) =
        MusicItem(id + 1L, "Song $id", "Artist", "Album", id, 0, null, path, false, null, null, 0, "500", 0, 0)

    /** Hands the intents the app started to the music service, as the system would. */
    fun deliver() {
        while (true) {
            // Drains every queued started-service intent; intents for other components are taken
            // off the queue and dropped.
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == MusicPlayerService::class.java.name) {
                controller.withIntent(intent).startCommand(0, 0)
            }
        }
    }

    /**
     * Delivering both before and after the looper runs means intents started by tasks during the
     * idle are handled within the same call.
     */
    fun idle(millis: Long = 10) {
        deliver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        deliver()
    }

    fun runUntil(done: () -> Boolean) {
        // At most 3000 rounds of 10 ms simulated time each, 30 s in all. The 2 ms real sleep gives
        // the player's own thread time to act on the moved clock.
        repeat(3000) {
            idle()
            if (done()) return
            Thread.sleep(2)
        }
        val player = service.exoPlayer
        // The failure message carries the index, player state and playing flag, to show where the
        // wait stopped.
        throw AssertionError("not reached: index ${service.currentIndex} state ${player?.playbackState} playing ${service.isPlaying}")
    }

    fun playing(index: Int) = service.isPlaying && service.currentIndex == index

    companion object {
        /** 0.5 s of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
        fun wav(file: File): String {
            // 4000 samples at 8000 Hz is 0.5 s.
            val samples = 4000
            RandomAccessFile(file, "rw").use { out ->
                fun int(v: Int) = out.writeInt(Integer.reverseBytes(v))
                fun short(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
                // The RIFF size is 36 header bytes after this field plus the data: 36 + 4000 × 2 =
                // 8036.
                out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVEfmt ")
                // fmt chunk: size 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 × 2 =
                // 16000, block align 2, 16 bits per sample.
                int(16); short(1); short(1); int(8000); int(16000); short(2); short(16)
                out.writeBytes("data"); int(samples * 2)
                // An amplitude of 8000 stays well inside the 16-bit range of ±32767.
                for (i in 0 until samples) short((Math.sin(i * 2 * Math.PI * 440 / 8000) * 8000).toInt())
            }
            return file.absolutePath
        }
    }
}

/**
 * Audio output at the clock's pace: the play head moves only while playing, at the track's sample
 * rate, up to what was written (the stock shadow's head jumps to the end of what was written).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    /**
     * Milliseconds played before the last pause or flush.
     */
    private var playedMs = 0L
    /**
     * Uptime when playback last resumed, or -1 while paused.
     */
    private var resumedAt = -1L

    private fun elapsed() = playedMs + if (resumedAt >= 0) SystemClock.uptimeMillis() - resumedAt else 0

    @Implementation
    override fun play() {
        super.play()
        // Left alone if already running, so a repeated play does not reset the start point.
        if (resumedAt < 0) resumedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        // Pausing folds the running time into playedMs, so the head stops where it was.
        playedMs = elapsed()
        resumedAt = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
        // A flush restarts the count from zero; if playing, from now.
        if (resumedAt >= 0) resumedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition() =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsed() * track.sampleRate / 1000).toInt()
}
