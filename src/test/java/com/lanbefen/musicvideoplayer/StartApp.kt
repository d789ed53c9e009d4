/*
 * Drives a full app start under Robolectric with native graphics and reports the screen it ends
 * on. The companion's launch runs first: it creates the manifest's content providers, puts
 * FolderMediaStoreProvider over the given folder, and starts YoutubeStandInServer on a free port
 * with StreamingService pointed at it. It also sets the shared preference, grants storage, and
 * follows started activities until none is pending. start then runs settle so late loader results
 * reach the main thread, screenshot draws the window through render, and visibleTexts walks the
 * view tree for printing. The companion functions keep no state of their own, but launch changes
 * system properties and the application's preferences for the rest of the JVM.
 */
package com.lanbefen.musicvideoplayer

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.view.activity.plash_screen.PlashActivity
import com.lanbefen.youtubeservice.YoutubeStandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.schabi.newpipe.extractor.StreamingService
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user does (README): `mvn -B -q test -Dtest=StartApp -Dmedia=FOLDER
 * [-Dscreenshot=FILE.png] [-Dyoutube.type=N]`. The media store stand-in serves FOLDER, the YouTube
 * stand-in serves the sample catalog, youtube_type is N (default 2), storage is granted, and
 * PlashActivity is launched and followed to the screen it reaches, whose picture is written to the
 * screenshot file and whose visible texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // error() throws IllegalStateException, so a run without -Dmedia stops here before any app
        // code starts.
        val media = System.getProperty("media") ?: error("name the media folder with -Dmedia=FOLDER")
        // the host's native graphics runtime aborts (JniConstants: Class not found) when its first file
        // decode runs on a background thread (Glide's thumbnails): one decode on the main thread first
        File(StartApp::class.java.getResource("/youtube/thumb_rock.png")!!.toURI()).inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
        val screen = launch(File(media))
        // The condition never holds, so this always runs the main looper for the full two seconds.
        settle(Duration.ofSeconds(2)) { false }
        // When -Dscreenshot is absent, the picture goes to the relative path target/screen.png.
        val png = File(System.getProperty("screenshot", "target/screen.png"))
        screenshot(screen, png)
        println("Screen: ${screen.javaClass.simpleName}, picture in $png")
        visibleTexts(screen.window.decorView).forEach { println("  $it") }
        YoutubeStandInServer.stop()
    }

    companion object {
        /** Sets the stand-ins going, grants storage and follows the launcher to the screen it stays on. */
        fun launch(media: File): Activity {
            // The manifest providers are created before FolderMediaStoreProvider is set up for
            // "media", and the root property is set between the two steps, before that provider
            // exists.
            installManifestProviders()
            System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, media.absolutePath)
            Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
            val catalog = File(StartApp::class.java.getResource("/youtube/catalog.json")!!.toURI())
            // Port 0 lets the server pick any free port; the returned number is the one actually
            // bound and is put in the base URL.
            val port = YoutubeStandInServer.start(0, catalog)
            System.setProperty(StreamingService.URL_PROPERTY, "http://localhost:$port")
            // bindService creates and binds the app's own services instead of answering with no binder
            System.setProperty("robolectric.bindRealServices", "true")
            // the outside configuration's part (the app's Remote Config): the YouTube tab of search,
            // 1 web view, 2 extractor, 3 extractor with the smaller floating window
            RuntimeEnvironment.getApplication().getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE).edit()
                .putInt("youtube_type", System.getProperty("youtube.type", "2").toInt()).commit()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // setup() takes the splash activity through create, start and resume before the loop
            // starts.
            var controller: ActivityController<out Activity> = Robolectric.buildActivity(PlashActivity::class.java).setup()
            while (true) {
                // Each pass advances the main looper by the splash delay so timed navigation can
                // fire. nextStartedActivity removes the intent it returns, so null means nothing
                // new started and the current activity is the result.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlashActivity.SPLASH_MILLIS))
                val next = app.nextStartedActivity ?: return controller.get()
                // Only a finishing activity is torn down; one that stays open remains created
                // beneath the next.
                if (controller.get().isFinishing) controller.pause().stop().destroy()
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<Activity>
                controller = Robolectric.buildActivity(screen, next).setup()
            }
        }

        /** What the device does before the app starts: creates the providers the manifest declares. */
        fun installManifestProviders() {
            val app = RuntimeEnvironment.getApplication()
            // GET_PROVIDERS fills the providers array from the manifest; each entry is created
            // under its own declared authority.
            for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
            }
        }

        /** Runs the main thread until done() holds or the time is up (background loaders post to it). */
        fun settle(time: Duration, done: () -> Boolean) {
            // The deadline is wall-clock time. Each pass idles 20 ms of looper time and then
            // sleeps 20 ms of real time so background threads can post back. A 2-second limit
            // therefore allows at most about 50 passes.
            val end = System.currentTimeMillis() + time.toMillis()
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }

        /** Draws the window as the display does for a frame (scrolling views move on while drawn). */
        fun render(activity: Activity): Bitmap {
            val root = activity.window.decorView
            // The bitmap takes the decor view's current size, so the window must already be laid
            // out: createBitmap rejects a zero width or height.
            return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }

        fun screenshot(activity: Activity, file: File) {
            // absoluteFile gives even the relative default path a parent, so mkdirs can create the
            // target directory.
            file.absoluteFile.parentFile.mkdirs()
            // PNG is lossless, so the quality of 100 has no effect on the output.
            file.outputStream().use { render(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /** The texts a user sees: shown views inside the window, in layout order. */
        fun visibleTexts(view: View): List<String> = when {
            // isShown is false if this view or any ancestor is not visible. getGlobalVisibleRect
            // is false when the view lies wholly outside its window's visible area. Either way the
            // whole subtree is skipped.
            !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
            // Subclasses such as Button and EditText count as TextView too; blank texts are
            // dropped.
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            // Children are visited depth-first in index order, so texts come out in the order the
            // layout lists them.
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
