/*
 * Base for tests that run real screens over a media store that serves WAV files from a temporary
 * folder. Before each test it sets the store's root to the folder and grants storage access. It
 * also clears EventBus sticky events and has bindService hand out the binders of the three player
 * services, which are built once for each test instance. Screens are opened through launch so that
 * stopScreens can destroy them in reverse order. settle is the only way time moves forward: it
 * forwards the music service intents the app started, advances the main looper in 16 ms frames,
 * and sleeps so that loader threads can post back.
 */
package com.lanbefen.musicvideoplayer.songs

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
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
 * Songs as WAV files in a folder served by the media store stand-in, storage granted, the app's
 * services bound; screens started here are closed after each test so none stays subscribed.
 */
abstract class MediaStoreTestBase {
    /**
     * Public because JUnit needs the rule property public; song files are written under it.
     */
    @get:Rule val folder = TemporaryFolder()
    val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication
    /**
     * The Music folder that most tests write songs into; the store scans the whole root, so other
     * folders under it are seen too.
     */
    lateinit var music: File
    private lateinit var provider: FolderMediaStoreProvider
    /**
     * Every controller launch built, in launch order.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    /** The player services the screens bind to; what the app starts the music one with reaches it in settle. */
    private val services by lazy {
        listOf(MusicPlayerService::class.java, VideoPlayerService::class.java, YoutubePlayerService::class.java)
            .map { Robolectric.buildService(it).create() }
    }
    /**
     * The music service is first in the list, and the other two are only there to be bound.
     */
    private val musicService get() = services[0]

    @Before
    fun startMediaStore() {
        music = folder.newFolder("Music")
        System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, folder.root.path)
        // The returned provider is kept so that stopScreens can shut it down.
        provider = Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The default EventBus lives for the whole process, so sticky events left by earlier tests
        // are cleared here.
        EventBus.getDefault().removeAllStickyEvents()
        services.forEach {
            val type = it.get().javaClass
            // Any bindService call for this service class now gets the service's own binder, so
            // fragments connect to the very instances built here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), it.get().onBind(Intent()))
        }
    }

    @After
    fun stopScreens() {
        // The music service is stopped first, so nothing is still playing while the screens are
        // destroyed.
        musicService.withIntent(Intent("const.action_stop")).startCommand(0, 0)
        // Reverse order destroys screens opened later first; a screen that has already finished
        // and been destroyed is skipped.
        screens.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        provider.shutdown()
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T {
        // Runs one frame, because settle's loop always runs at least once, so pending service
        // intents and posts are handled before the new screen is created.
        settle { true }
        return Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()
    }

    /** The user comes back to this screen from the ones it opened. */
    fun returnTo(screen: Activity) {
        // Throws unless the screen was opened through launch; pausing and resuming runs the
        // screen's resume code again.
        screens.single { it.get() === screen }.pause().resume()
    }

    /** The screen the app started last, launched. */
    fun launchStarted(): Activity {
        // Consumes the next started activity, so calling this twice opens two different starts.
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** A mono 8 kHz 16-bit WAV of this length: real audio for the stand-in and the player. */
    fun song(dir: File, title: String, millis: Int = 1000): File {
        // 8000 samples a second at 2 bytes each is 16 bytes a millisecond; the default 1000 ms
        // gives 16000 data bytes and a 16044-byte file.
        val data = 16 * millis
        // ByteBuffer starts zeroed, so every sample after the 44-byte header is 0, which is
        // silence in 16-bit PCM.
        val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }.array()
        return File(dir, "$title.wav").apply { writeBytes(bytes) }
    }

    /** The store's row for this file, as the app's loaders read it. */
    fun item(file: File): MusicItem = app.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", arrayOf(file.path), null
    )!!.use {
        // Fails the test if the store has no row for this path.
        assertTrue(it.moveToFirst())
        fun text(column: String) = it.getString(it.getColumnIndexOrThrow(column))
        // Fields with no store column are filled with zeros, empty strings, false or null, and
        // duration is read as text.
        MusicItem(it.getLong(it.getColumnIndexOrThrow("_id")), text("title"), text("artist"), text("album"), 0,
            it.getLong(it.getColumnIndexOrThrow("album_id")), "", file.path, false, null, "",
            it.getLong(it.getColumnIndexOrThrow("artist_id")), text("duration"), 0L, 0)
    }

    /**
     * Runs the main thread a frame at a time, handing the service the intents the app started,
     * until done() holds (loaders post from their own threads).
     */
    fun settle(done: () -> Boolean) {
        // The limit is five seconds of wall-clock time, not looper time, because the loaders run
        // on real threads.
        val end = System.currentTimeMillis() + 5000
        do {
            // Only intents for the music service are forwarded to it; any other started service is
            // removed from the queue and dropped.
            generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == MusicPlayerService::class.java.name }
                .forEach { musicService.withIntent(it).startCommand(0, 0) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // A real sleep gives background threads time to post to the main looper before done()
            // is checked again.
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < end)
        // Fails with this message if the five seconds run out first.
        assertTrue("condition not reached", done())
    }

    /** The shown row of this list position; a list the frames left unlaid is laid out in place. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        // Waits until the row is bound or the list has a width, the latter meaning frames have run
        // but may not have reached this position.
        settle { findViewHolderForAdapterPosition(position) != null || width > 0 }
        if (findViewHolderForAdapterPosition(position) == null) {
            // Lays the list out again at its current size and place so the scrolled position gets
            // a view holder.
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        // Throws if the row still has no view after that layout.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A page of the Music tab (or any fragment nested in the screen's fragments). */
    inline fun <reified T : Fragment> FragmentActivity.page(): T = allFragments(supportFragmentManager.fragments).filterIsInstance<T>().first()

    /**
     * Lists every fragment of the screen first and then their descendants, so page returns the
     * first match found in that order.
     */
    fun allFragments(fragments: List<Fragment>): List<Fragment> = fragments + fragments.flatMap { allFragments(it.childFragmentManager.fragments) }
}
