/*
 * Searches MediaStore music by title, matching the query text anywhere in the title and returning
 * only the projected columns. Each row becomes a MusicItem with fixed empty art URI and genre,
 * false favourite and zero date. If the query is null or empty, onSearchQueryEmpty is called and
 * the provider is not queried. Otherwise the results go to onSearchResultsLoaded, even when there
 * are none. Without read permission, neither callback runs and the returned list is empty.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SearchLoaderCallback
import com.lanbefen.musicvideoplayer.models.MusicItem

class SearchMusicAsyncLoader(songListenner: SearchLoaderCallback, context: Context) :
    BaseAsyncTaskLoader<ArrayList<MusicItem>>(
        context
    ) {
    /**
     * This is assigned from the constructor listener in the init block.
     */
    private val callback: SearchLoaderCallback
    /**
     * This is passed as the sort order; null leaves ordering to the provider.
     */
    var sortOrder: String? = null
    var query: String? = null

    override fun loadInBackground(): ArrayList<MusicItem> {
        val musicItems = arrayListOf<MusicItem>()
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        ) {
            if (!query.isNullOrEmpty()) {
                // The query text is bound through '?', so quotes in it need no escaping. The
                // surrounding '%' match it anywhere in the title, e.g. 'day' matches 'Lovely day'.
                val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.TITLE + " LIKE ?"
                val selectionArgs = arrayOf("%$query%")
                val cursor = context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, sortOrder
                )
                // A null or empty cursor skips the loop, and the callback still gets the empty
                // list.
                if (cursor != null && cursor.moveToFirst()) {
                    val indexId = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                    val indexTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
                    val indexDuration = cursor.getColumnIndex(
                        MediaStore.Audio.Media.DURATION
                    )
                    val indexArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                    val indexAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                    val indexAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
                    val indexTrack = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)
                    val indexData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                    val indexYear = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)
                    val indexArtistId = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)
                    do {
                        val songId = cursor.getLong(indexId)
                        val songTitle = cursor.getString(indexTitle)
                        val artistName = cursor.getString(indexArtist)
                        val albumName = cursor.getString(indexAlbum)
                        val albumId = cursor.getLong(indexAlbumId)

                        val songStartNumber = cursor.getInt(indexTrack)
                        val albumArtUri: String? = ""
                        val songPath = cursor.getString(indexData)
                        val fav = false
                        val year = cursor.getString(indexYear)
                        val genreName = ""
                        val artistId = cursor.getLong(indexArtistId)
                        val songDuration = cursor.getString(indexDuration)
                        // DATE_ADDED is not in the projection, so search results always carry 0
                        // here.
                        val dateAdded = 0
                        val musicItem = MusicItem(
                            songId,
                            songTitle,
                            artistName,
                            albumName,
                            songStartNumber,
                            albumId,
                            albumArtUri,
                            songPath,
                            fav,
                            year,
                            genreName,
                            artistId,
                            songDuration,
                            0,
                            dateAdded
                        )
                        musicItems.add(musicItem)
                    } while (cursor.moveToNext())
                }
                cursor?.close()
                callback.onSearchResultsLoaded(musicItems)
            } else {
                callback.onSearchQueryEmpty()
            }
        }
        return musicItems
    }

    init {
        callback = songListenner
    }

    /**
     * This limits the query to these columns, and every index read in loadInBackground is among
     * them. It is set during construction, before any load can run.
     */
    private val projection = arrayOf( // Base columns
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.YEAR,
        MediaStore.Audio.Media.COMPOSER
    )
}
