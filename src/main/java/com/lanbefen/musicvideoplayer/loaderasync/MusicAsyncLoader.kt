/*
 * Builds one MediaStore audio query from several filters and reads each row into a MusicItem. The
 * base music filter and any appendSelection text are combined with exclusion clauses: blocked
 * folders from preferences, blocked artists and albums from the block database, a minimum duration
 * from shared preferences, and an optional last-week window. loadInBackground hands the list to
 * the callback. countSongs runs the same query and returns only its size. appendSelection,
 * setAddedWithinWeek and sortOrder change later loads and counts only, so set them before loading.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockDatabase
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockHelperDatabase
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class MusicAsyncLoader(context: Context, private val callback: SongLoaderCallback?) :
    BaseAsyncTaskLoader<ArrayList<MusicItem>>(context) {
    /**
     * This is passed unchanged as the ContentResolver sort order; null leaves ordering to the
     * provider.
     */
    var sortOrder: String? = null
    private val blockHelperDatabase = AppBlockHelperDatabase(context)
    private val blockDatabase = AppBlockDatabase(blockHelperDatabase)
    /**
     * Holds the base filter and what appendSelection adds; loadInBackground and countSongs join
     * the filter clauses to it for their own query only.
     */
    private var selection: String = MediaStore.Audio.Media.IS_MUSIC + " != 0"
    /**
     * This stays empty until setAddedWithinWeek fills it. It is joined last into the selection of
     * both queries.
     */
    private var dateFilter = ""
    override fun loadInBackground(): ArrayList<MusicItem> {
        // This local value shadows the field with the full WHERE clause. Every added part starts
        // with ' AND ', e.g. 'IS_MUSIC != 0 AND ARTIST_ID != 5 AND DURATION > 30000'.
        val selection = this.selection + blockedPathSelection + blockedArtistSelection + blockedAlbumSelection + skipDurationSelection + dateFilter
        var cursor: Cursor?
        val musicItems = arrayListOf<MusicItem>()
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        // Without READ_EXTERNAL_STORAGE nothing is queried, the callback is not called, and an
        // empty list is returned.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        ) {
            cursor = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                selection, null, sortOrder
            )
            // moveToFirst skips reading for a null or empty cursor; the do-while then reads the
            // current row before advancing.
            if (cursor != null && cursor.moveToFirst()) {
                // Indexes are looked up once per load. The query passes no projection, so every
                // column is available.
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
                val indexDateAdded = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                do {
                    val songId = cursor.getLong(indexId)
                    val songTitle = cursor.getString(indexTitle)
                    val artistName = cursor.getString(indexArtist)
                    val albumName = cursor.getString(indexAlbum)
                    val albumId = cursor.getLong(indexAlbumId)

                    val songStartNumber = cursor.getInt(indexTrack)
                    // Album art, favourite and genre are not read from MediaStore;
                    // they get fixed defaults.
                    val albumArtUri: String? = ""
                    val songPath = cursor.getString(indexData)
                    val fav = false
                    val year = cursor.getString(indexYear)
                    val genreName = ""
                    val artistId = cursor.getLong(indexArtistId)
                    val songDuration = cursor.getString(indexDuration)
                    // DATE_ADDED is read as seconds, the same unit setAddedWithinWeek compares
                    // against.
                    val dateAdded = cursor.getInt(indexDateAdded)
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
            // Once permission is granted, the callback runs even when the list is empty.
            cursor?.close()
            if (callback != null) {
                callback.onSongsLoaded(musicItems)
            }
        }
        return musicItems
    }

    /**
     * This adds one " AND ALBUM_ID != 'id'" clause per blocked album from the block database, with
     * the id quoted. No blocked albums give an empty string.
     */
    val blockedAlbumSelection: String
        get() {
            val selection = StringBuilder()
            val albumItems = blockDatabase.albums
            val size = albumItems.size
            if (size > 0) {
                for (a in albumItems) {
                    selection.append(" AND ")
                        .append(
                            MediaStore.Audio.Media.ALBUM_ID
                        ).append(" != '").append(a!!.albumId).append("'")
                }
            }
            return selection.toString()
        }
    /**
     * This works like the album filter, but each " AND ARTIST_ID != id" clause leaves the id
     * unquoted.
     */
    val blockedArtistSelection: String
        get() {
            val selection = StringBuilder()
            val artistItems = blockDatabase.artists
            val size = artistItems.size
            if (size > 0) {
                for (a in artistItems) {
                    selection.append(" AND ")
                        .append(
                            MediaStore.Audio.Media.ARTIST_ID
                        ).append(" != ").append(a!!.artistId)
                }
            }
            return selection.toString()
        }

    /**
     * SKIP_DURATION is read as seconds and multiplied into milliseconds, so 30 gives ' AND
     * DURATION > 30000'. The default of 0 still adds 'DURATION > 0', and this clause is always
     * present.
     */
    val skipDurationSelection: String
        get() {
            val app = BaseApplication.getInstance()
            val sharedPreferences = app.getSharedPreferences(
                "NekoMusicVideo", Context.MODE_PRIVATE
            )
            val durationMilliseconds =
                sharedPreferences.getInt("SKIP_DURATION", 0) * 1000
            return " AND " + MediaStore.Audio.Media.DURATION + " > " + durationMilliseconds
        }

    /**
     * Only a space is inserted, so the text must start with its own connector, such as 'AND'.
     * Calls accumulate, and the result is used by every later load and count.
     */
    fun appendSelection(selectionText: String) {
        selection += " $selectionText"
    }

    /**
     * This runs the same selection and sort as loadInBackground but returns only the row count.
     * Missing permission or zero rows give 0, and the callback is never called.
     */
    fun countSongs(): Int {
        val selection = this.selection + blockedPathSelection + blockedArtistSelection + blockedAlbumSelection + skipDurationSelection + dateFilter
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            val cursor = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, null, sortOrder
            )
            if (cursor != null && cursor.moveToFirst()) {
                val count = cursor.count
                cursor.close()
                return count
            }
            cursor?.close()
        }
        return 0
    }

    // Filter out unwanted folders
    val blockedPathSelection: String
        get() {
            val selection = StringBuilder()
            // Each hidden folder adds " AND DATA not like 'folder/%'". That excludes files in the
            // folder and in every subfolder, e.g. '/sdcard/Old' hides '/sdcard/Old/a.mp3' and
            // '/sdcard/Old/x/b.mp3'.
            val foldersItems = PreferenceUtils().hiddenFolderMusicIds
            val size = foldersItems.size
            if (size > 0) {
                for (f in foldersItems) {
                    // Quotes in folder paths are doubled so the SQL literal stays intact
                    selection.append(" AND ")
                        .append(
                            MediaStore.Audio.AudioColumns.DATA
                        ).append(" not like '").append(f.replace("'", "''")).append("/%'")
                }
            }
            return selection.toString()
        }

    /**
     * This keeps songs added within the last 7 × 24 × 60 × 60 = 604800 seconds. currentTimeMillis
     * is divided by 1000 to match DATE_ADDED seconds. The cutoff is fixed when this is called and
     * replaces any earlier one.
     */
    fun setAddedWithinWeek() {
        val DATE_RESTRICT =
            " AND " + MediaStore.Audio.Media.DATE_ADDED + ">=" + (System.currentTimeMillis() / 1000L - (7 * 24 * 60 * 60))
        dateFilter = DATE_RESTRICT
    }


}
