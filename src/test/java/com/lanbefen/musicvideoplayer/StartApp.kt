package com.lanbefen.musicvideoplayer

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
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
 * [-Dscreenshot=FILE.png]`. The media store stand-in serves FOLDER, the YouTube stand-in serves the
 * sample catalog, storage is granted, and PlashActivity is launched and followed to the screen it
 * reaches, whose picture is written to the screenshot file and whose visible texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val media = System.getProperty("media") ?: error("name the media folder with -Dmedia=FOLDER")
        val screen = launch(File(media))
        settle(Duration.ofSeconds(2)) { false }
        val png = File(System.getProperty("screenshot", "target/screen.png"))
        screenshot(screen, png)
        println("Screen: ${screen.javaClass.simpleName}, picture in $png")
        visibleTexts(screen.window.decorView).forEach { println("  $it") }
        YoutubeStandInServer.stop()
    }

    companion object {
        /** Sets the stand-ins going, grants storage and follows the launcher to the screen it stays on. */
        fun launch(media: File): Activity {
            System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, media.absolutePath)
            Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
            val catalog = File(StartApp::class.java.getResource("/youtube/catalog.json")!!.toURI())
            val port = YoutubeStandInServer.start(0, catalog)
            System.setProperty(StreamingService.URL_PROPERTY, "http://localhost:$port")
            // bindService creates and binds the app's own services instead of answering with no binder
            System.setProperty("robolectric.bindRealServices", "true")
            val app = shadowOf(RuntimeEnvironment.getApplication())
            app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            var controller: ActivityController<out Activity> = Robolectric.buildActivity(PlashActivity::class.java).setup()
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlashActivity.SPLASH_MILLIS))
                val next = app.nextStartedActivity ?: return controller.get()
                if (controller.get().isFinishing) controller.pause().stop().destroy()
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<Activity>
                controller = Robolectric.buildActivity(screen, next).setup()
            }
        }

        /** Runs the main thread until done() holds or the time is up (background loaders post to it). */
        fun settle(time: Duration, done: () -> Boolean) {
            val end = System.currentTimeMillis() + time.toMillis()
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        fun screenshot(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /** The texts a user sees: shown views inside the window, in layout order. */
        fun visibleTexts(view: View): List<String> = when {
            !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
