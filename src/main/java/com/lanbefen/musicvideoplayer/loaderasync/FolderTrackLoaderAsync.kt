/*
 * Lists every audio file stored under one folder path, including its subfolders. loadInBackground
 * builds a LIKE condition on the file path, queries MediaStore tracks in the order held by
 * sortOrder, and turns each row into a MusicItem. When storage permission is granted the list goes
 * to the listener and is returned. Without permission the empty list is returned and the listener
 * is not called.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.models.MusicItem

@Suppress("DEPRECATION")
class FolderTrackLoaderAsync(
    context: Context,
    private val folderPath: String?,
    private val listener: SongLoaderCallback
) :
    BaseAsyncTaskLoader<List<MusicItem?>?>(context) {
    /**
     * Sort clause handed to the query; defaults to title key order and must be set before loading
     * to take effect.
     */
    var sortOrder: String? = MediaStore.Audio.Media.TITLE_KEY

    override fun loadInBackground(): ArrayList<MusicItem>? {
        // Quotes are doubled so the path stays inside the SQL literal
        val songsWhere = MediaStore.Audio.Media.DATA + " LIKE '" + folderPath?.replace("'", "''") + "/%'"

        val songList: ArrayList<MusicItem> = ArrayList()

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val contentResolver = context.contentResolver

            val songsCursor: Cursor? = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                songsWhere,
                null,
                sortOrder
            )
            // moveToFirst returning false means no rows, leaving the list empty while the listener
            // is still called.
            if (songsCursor != null && songsCursor.moveToFirst()) {
                // Column indexes are looked up once and reused for every row.
                val indexId = songsCursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val indexTitle = songsCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
                val indexDuration = songsCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                val indexArtist = songsCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                val indexAlbum = songsCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                val indexAlbumId = songsCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
                val indexTrack = songsCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)
                val indexData = songsCursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                val indexYear = songsCursor.getColumnIndex(MediaStore.Audio.Media.YEAR)
                val indexArtistId = songsCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)

                do {
                    val id: Long = songsCursor.getLong(indexId)
                    val title = songsCursor.getString(indexTitle)
                    val artist = songsCursor.getString(indexArtist)
                    val album = songsCursor.getString(indexAlbum)
                    val albumId: Long = songsCursor.getLong(indexAlbumId)
                    val trackNumber: Int = songsCursor.getInt(indexTrack)
                    val data = songsCursor.getString(indexData)
                    val year = songsCursor.getString(indexYear)
                    val artistId: Long = songsCursor.getLong(indexArtistId)

                    // Duration is read as a string on Android R and later, otherwise as a long
                    // converted to text, so the MusicItem always gets a string.
                    val duration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        songsCursor.getString(indexDuration)
                    } else {
                        songsCursor.getLong(indexDuration).toString()
                    }

                    val musicItem = MusicItem(id, title, artist, album, trackNumber, albumId, "", data, false, year, "", artistId, duration, 0L, 0, false)
                    songList.add(musicItem)
                } while (songsCursor.moveToNext())
            }
            songsCursor?.close()
            // The listener is called only on the permission-granted path, before the list is
            // returned.
            listener.onSongsLoaded(songList)
        }
        return songList
    }
}
