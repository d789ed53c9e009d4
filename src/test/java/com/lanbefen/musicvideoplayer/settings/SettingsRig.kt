/*
 * Helpers shared by the settings and home tests. mediaRig starts the music rig, points the
 * folder-backed media store at the same folder and grants storage reading, which must happen
 * before any screen opens. rows and row lay a RecyclerView out at a fixed tall size so that the
 * rows exist as views, and texts walks a view tree for its strings. wav writes a silent PCM file
 * with a chosen length so that a test can add songs of a known duration.
 */
package com.lanbefen.musicvideoplayer.settings

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.music.MusicRig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

/** The music rig over a media store whose folder holds its three half-second songs. */
fun mediaRig(folder: File): MusicRig {
    val rig = MusicRig(folder)
    // The property is set before the provider is created, so the provider is given this folder as
    // its root from the start.
    System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, folder.path)
    Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
    // Without this grant the app cannot read the store, and its song lists stay empty.
    shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    return rig
}

/** Lays a list out as a tall screen would, so every row has a view. */
fun rows(list: RecyclerView): RecyclerView {
    // A RecyclerView creates views only for the rows that fit, so a 480 by 4000 pixel exact size
    // leaves room for every row of these short lists.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 4000)
    return list
}

/**
 * Throws if the position has no view after the layout, for example when it lies beyond what 4000
 * pixels can hold.
 */
fun RecyclerView.row(position: Int): View = rows(this).findViewHolderForAdapterPosition(position)!!.itemView

/**
 * Walks depth-first and keeps child order, so texts come out in screen order; a Button is a
 * TextView and counts, while images and other views add nothing.
 */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Silence of the given length, 1 kHz mono 8-bit. */
fun wav(file: File, seconds: Int): File {
    // RandomAccessFile writes integers big-endian, and WAV needs little-endian, so int and short
    // reverse the bytes first.
    RandomAccessFile(file, "rw").use { out ->
        fun int(v: Int) = out.writeInt(Integer.reverseBytes(v))
        fun short(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
        // The RIFF size is the 36 header bytes after it plus the data; for 40 seconds that is 36 +
        // 40000 = 40036.
        out.writeBytes("RIFF"); int(36 + seconds * 1000); out.writeBytes("WAVEfmt ")
        // The format chunk is 16 bytes: PCM, one channel, 1000 samples a second, 1000 bytes a
        // second, one byte a frame, 8 bits a sample.
        int(16); short(1); short(1); int(1000); int(1000); short(1); short(8)
        // One byte per sample at 1000 a second, so 40 seconds is 40000 bytes; in unsigned 8-bit
        // PCM, -128 is the byte 0x80, the midpoint, so the file is silence.
        out.writeBytes("data"); int(seconds * 1000); out.write(ByteArray(seconds * 1000) { -128 })
    }
    return file
}
