/*
 * Each test gets a fresh temporary folder as the media root, a FolderMediaStoreProvider under the
 * "media" authority, both storage permissions, and one created VideoPlayerService whose binder
 * every bind to it receives. The music and YouTube services are declared unbindable, so binding to
 * them reports failure. stopAll undoes this after each test: launched activities first, then the
 * service, the provider and the root property. The helpers build test files (file, mp4, wav), run
 * the app's lifecycle and posted work (launch, host, idle, waitUntil, deliverStarts), and read
 * lists (titles, list, row).
 */
package com.lanbefen.musicvideoplayer.video

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Media store stand-in over a temporary folder, a created VideoPlayerService that bindService hands
 * out, and helpers that run what the app posts to the main looper or sends to the service.
 */
abstract class VideoTestBase {
    /**
     * JUnit only accepts a rule exposed publicly, so the annotation goes on the property's getter.
     */
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var service: VideoPlayerService
    private lateinit var provider: FolderMediaStoreProvider
    /**
     * Every controller launch() builds is kept here so stopAll can take it down.
     */
    private val activities = mutableListOf<ActivityController<*>>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startMediaStoreAndService() {
        // Sticky events left by an earlier test would reach this test's new subscribers, so they
        // are cleared at both ends of a test.
        EventBus.getDefault().removeAllStickyEvents()
        // The root is set before the provider is created and cleared in stopAll, so each test's
        // media rows come from its own folder.
        System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, folder.root.path)
        provider = Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only onCreate runs here. Starts reach the service through deliverStarts, and binds
        // through the binder registered below.
        service = Robolectric.buildService(VideoPlayerService::class.java).create().get()
        // Any bindService with this intent receives the binder from service.onBind, so every
        // screen talks to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, VideoPlayerService::class.java),
            ComponentName(app, VideoPlayerService::class.java), service.onBind(null))
        shadowOf(app).declareComponentUnbindable(ComponentName(app, MusicPlayerService::class.java))
        shadowOf(app).declareComponentUnbindable(ComponentName(app, YoutubePlayerService::class.java))
    }

    @After
    fun stopAll() {
        // Activities are destroyed while the service they may be bound to is still alive.
        activities.forEach { it.pause().stop().destroy() }
        service.releasePlayer()
        service.onDestroy()
        provider.shutdown()
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
        EventBus.getDefault().removeAllStickyEvents()
    }

    /**
     * mkdirs creates the folder if needed, and writeBytes replaces any file with the same name.
     */
    fun file(dir: String, name: String, bytes: ByteArray): File =
        File(folder.root, dir).apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }

    /** The header of an MP4 file whose movie lasts ms (enough for the media store to read). */
    fun mp4(ms: Int): ByteArray =
        ByteBuffer.allocate(36).putInt(36).put("moov".toByteArray()).putInt(28).put("mvhd".toByteArray())
            .putInt(0).putLong(0).putInt(1000).putInt(ms).array()

    /** Silent 8 kHz mono PCM: ExoPlayer plays it whatever the file is called. */
    fun wav(ms: Int): ByteArray {
        // 8000 samples per second at 2 bytes each is 16 bytes per ms, so wav(300) carries 4800
        // data bytes in a 4844-byte file.
        val n = 16 * ms
        // The RIFF size is the file length minus its first 8 bytes: 44 + n - 8 = 36 + n.
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array()
    }

    fun <A : Activity> launch(controller: ActivityController<A>): A {
        activities += controller
        // setup runs create, start, postCreate, resume and visible. idle then runs what those
        // steps posted.
        return controller.setup().get().also { idle() }
    }

    fun <F : Fragment> host(fragment: F): F {
        val activity = launch(Robolectric.buildActivity(AppCompatActivity::class.java))
        // A bare AppCompatActivity hosts the fragment in its content view. commitNow builds the
        // view before the posted work is run.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    /**
     * The main looper is paused, so idleFor runs the tasks due within ms of looper time. A nonzero
     * ms is how timers and delays are made to fire.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitUntil(what: String, condition: () -> Boolean) {
        // Up to 400 rounds, each adding 20 ms of looper time and 5 ms of real sleep for background
        // threads. That is 8 s of looper time before the test fails.
        repeat(400) {
            idle(20)
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out waiting until $what")
    }

    /** Hands the service the start requests the app made (Robolectric only records them). */
    fun deliverStarts() {
        // Drains every recorded start. Only those aimed at VideoPlayerService are run, and the
        // rest are dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == VideoPlayerService::class.java.name) service.onStartCommand(intent, 0, 0)
        }
        idle()
    }

    fun titles(fragment: Fragment) = (list(fragment).adapter as VideoRcvAdapter).listVideo.map { it.title }

    /**
     * Both the All list and the Favorites page use the id rvAllVideo, so titles and row work on
     * either.
     */
    fun list(fragment: Fragment): RecyclerView = fragment.requireView().findViewById(R.id.rvAllVideo)

    /** Lays the list out and returns the row whose view id shows text. */
    fun row(rv: RecyclerView, text: String, id: Int = R.id.tvTitle): View {
        // Rows exist as children only once the list is measured and laid out. 1080 by 4000 px fits
        // all rows these tests use; a row below that would not be found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        // first throws if no laid-out row shows the text in the given view.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(id).text == text }
    }

    fun row(fragment: Fragment, title: String) = row(list(fragment), title)
}
