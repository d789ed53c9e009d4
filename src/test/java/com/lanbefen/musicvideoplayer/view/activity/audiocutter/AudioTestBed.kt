/*
 * Sets up a Robolectric world in which a folder-backed media store sits over the shadow external
 * storage, and gives tests WAV files and a polling wait. Call setUp before building a screen and
 * pass its provider to tearDown afterwards. The system property, the media player shadow's static
 * hooks and the sticky events it touches otherwise persist into later tests in the same process.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.os.Environment
import android.os.Looper
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Media store over external storage with the storage permissions granted, players that prepare any file. */
object AudioTestBed {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val root: File get() = Environment.getExternalStorageDirectory()

    fun setUp(): FolderMediaStoreProvider {
        // As on a device, the public folders (Ringtones...) lie in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
        // Points the provider at the same external storage root, so it serves the folders the
        // tests write into.
        System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, root.path)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The bottom players' services are not part of these jobs.
        for (service in listOf(MusicPlayerService::class.java, VideoPlayerService::class.java, YoutubePlayerService::class.java)) {
            // Binding to these services then fails instead of starting them.
            shadowOf(app).declareComponentUnbindable(ComponentName(app, service))
        }
        // Every data source reports a 4000 ms duration and prepares with no delay, whatever file
        // it names.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        // A device answers getDuration() on a player with no source yet; the shadow needs one for that.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.doSetDataSource(DataSource.toDataSource("none")) }
        // Registered under the "media" authority, so MediaStore URIs queried through the content
        // resolver reach this provider.
        return Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
    }

    fun tearDown(provider: FolderMediaStoreProvider) {
        // Clears sticky events so one test's posts are not delivered to the next test's
        // subscribers.
        EventBus.getDefault().removeAllStickyEvents()
        provider.shutdown()
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
    }

    /** A 16-bit mono 8 kHz WAV of a 440 Hz tone, [millis] long. */
    fun wav(file: File, millis: Int): File {
        // Eight samples per millisecond at 8 kHz, two bytes each: 1500 ms gives 12000 samples,
        // 24000 data bytes and a 24044-byte file.
        val n = 8 * millis
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        for (i in 0 until n) b.putShort((8000 * Math.sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
        file.parentFile!!.mkdirs()
        file.writeBytes(b.array())
        return file
    }

    /** Runs the main looper until [done] holds, letting the screen's worker threads finish. */
    fun idleUntil(done: () -> Boolean) {
        // Allows about five seconds in all: up to 500 rounds of idling the main looper and
        // checking, each followed by a 10 ms sleep so background threads can progress.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
