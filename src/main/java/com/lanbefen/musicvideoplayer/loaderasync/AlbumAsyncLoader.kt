/*
 * Builds a filtered album list from MediaStore. loadInBackground runs two queries, one over audio
 * tracks narrowed by a shared selection (music flag, hidden folders, blocked artists and albums,
 * minimum duration) and one over the albums table minus blocked album ids. It then walks both with
 * CursorJoiner on album name, so only albums with at least one surviving track are kept. Pinned
 * albums, empty names and zero song counts are dropped, and the list goes both to the optional
 * callback and to the return value. countAlbums reuses the same track selection to count distinct
 * album ids.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.CursorJoiner
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockDatabase
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockHelperDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinDaoDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinHelperDatabase
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.AlbumLoaderCallback
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class AlbumAsyncLoader(context: Context, private val loaderCallback: AlbumLoaderCallback?) :
    BaseAsyncTaskLoader<ArrayList<AlbumItem>>(context) {
    /**
     * Pin lookups keep pinned albums out of the loaded list.
     */
    private val pinHelperDatabase = AppPinHelperDatabase(context)
    private val pinDaoDatabase = AppPinDaoDatabase(pinHelperDatabase)

    /**
     * Block tables supply the artist and album ids that become exclusion clauses.
     */
    private val blockHelperDatabase = AppBlockHelperDatabase(context)
    private val blockDatabase = AppBlockDatabase(blockHelperDatabase)


    /**
     * Base condition for every track query; each builder below starts its clauses with " AND", so
     * this must come first.
     */
    private val selection = "is_music != 0"

    override fun loadInBackground(): ArrayList<AlbumItem>? {
        // Example: blocked artist 5, hidden folder /music/old and SKIP_DURATION 30 give "is_music
        // != 0 AND _data not like '/music/old/%' AND artist_id != 5 AND duration > 30000".
        val selection =
            "${this.selection}${buildFolderExclusion()}${buildExcludedArtistsClause()}${buildExcludedAlbumsClause()}${getDurationFilter()}"
        // Tracks are sorted by album name because CursorJoiner needs both cursors ascending on the
        // join column.
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            selection,
            null,
            MediaStore.Audio.Media.ALBUM + " ASC"
        )
        // This query carries only the blocked-id string, which has no leading AND because it is
        // the whole selection.
        val albumCursor: Cursor? = context.contentResolver.query(
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            null,
            buildAlbumIdExclusion(),
            null,
            MediaStore.Audio.Media.ALBUM + " ASC"
        )
        val albumsList: ArrayList<AlbumItem> = ArrayList()
        // The permission check runs after both queries; when it fails the list stays empty but the
        // callback still fires.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (cursor != null && cursor.count > 0) {
                if (albumCursor != null && albumCursor.count > 0) {
                    // Only albums that still have songs left after the filters are kept
                    val joinCursor =
                        CursorJoiner(albumCursor, arrayOf(MediaStore.Audio.Media.ALBUM), cursor, arrayOf(MediaStore.Audio.Media.ALBUM))
                    for (result in joinCursor) {
                        when (result) {
                            // BOTH means the current album row shares its name with a track that
                            // passed the filters; LEFT and RIGHT rows are ignored.
                            CursorJoiner.Result.BOTH -> {
                                val indexAlbum =
                                    albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                                val indexAlbumId =
                                    albumCursor.getColumnIndex(MediaStore.Audio.Media._ID)
                                val indexArtist =
                                    albumCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                                val indexNumberOfSong =
                                    albumCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)
                                val indexYear =
                                    albumCursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR)
                                val albumName = albumCursor.getString(indexAlbum)
                                val albumId = albumCursor.getLong(indexAlbumId)
                                val artistName = albumCursor.getString(indexArtist)
                                // Taken from the albums table, so this count is not reduced by the
                                // track filters.
                                val numberOfSong = albumCursor.getInt(indexNumberOfSong)
                                val year = albumCursor.getInt(indexYear)
                                val albumUri = Uri.parse("content://media/external/audio/albumart")
                                val albumArt = ContentUris.withAppendedId(albumUri, albumId.toInt().toLong())
                                val item = AlbumItem(
                                    albumId,
                                    albumName,
                                    artistName,
                                    year,
                                    numberOfSong,
                                    albumArt
                                )

                                if (!TextUtils.isEmpty(albumName) && numberOfSong > 0 && !pinDaoDatabase.isAlbumPinned(
                                        item
                                    )
                                ) {

                                    albumsList.add(item)
                                }
                            }
                            CursorJoiner.Result.RIGHT, CursorJoiner.Result.LEFT -> {}
                        }
                    }
                }
            }
            // The callback is invoked inside loadInBackground, before the list is returned.
            loaderCallback?.onAlbumsLoaded(albumsList)
        } else {
            loaderCallback?.onAlbumsLoaded(albumsList)
        }
        // Both cursors are closed only here, after the join has finished reading them.
        cursor?.close()
        albumCursor?.close()
        return albumsList
    }

    /** How many albums keep at least one song after the filters, pinned ones included. */
    fun countAlbums(): Int {
        val selection =
            "${this.selection}${buildFolderExclusion()}${buildExcludedArtistsClause()}${buildExcludedAlbumsClause()}${getDurationFilter()}"
        // Only ALBUM_ID is projected, and a null cursor counts as zero albums.
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.ALBUM_ID), selection, null, null
        ) ?: return 0
        // Every row goes into a set, so tracks of one album collapse into a single entry; use
        // closes the cursor even if reading throws.
        return cursor.use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toSet().size }
    }

    /**
     * Example: blocked artists 5 and 9 give " AND artist_id != 5 AND artist_id != 9"; no blocked
     * artists give an empty string.
     */
    private fun buildExcludedArtistsClause(): String {
        val list = blockDatabase.getArtists()
        var exclusionClause = ""
        if (list.isNotEmpty()) {
            for (block in list) {
                exclusionClause += " AND artist_id != ${block.artistId}"
            }
        }
        return exclusionClause
    }

    /**
     * Album ids are written as quoted literals, e.g. " AND album_id != '7'".
     */
    private fun buildExcludedAlbumsClause(): String {
        val list = blockDatabase.getAlbums()
        var exclusionClause = ""
        if (list.isNotEmpty()) {
            for (block in list) {
                exclusionClause += " AND album_id != '${block.albumId}'"
            }
        }
        return exclusionClause
    }

    /**
     * Each hidden folder adds a NOT LIKE on the file path, excluding every file beneath it at any
     * depth.
     */
    private fun buildFolderExclusion(): String {
        val list = PreferenceUtils().hiddenFolderMusicIds
        var exclusionClause = ""
        if (list.isNotEmpty()) {
            for (folderPath in list) {
                // Quotes are doubled so the path stays inside the SQL literal
                exclusionClause += " AND ${MediaStore.Audio.Media.DATA} not like '${folderPath?.replace("'", "''")}/%'"
            }
        }
        return exclusionClause
    }

    /**
     * Example: blocked albums 3 and 8 give "_id != 3 AND _id != 8"; AND appears only between terms
     * since this string is used alone.
     */
    private fun buildAlbumIdExclusion(): String {
        val list = blockDatabase.getAlbums()
        var exclusionClause = ""
        if (list.isNotEmpty()) {
            for (i in list.indices) {
                val clause = if (i < list.size - 1) {
                    MediaStore.Audio.Albums._ID + " != " + list[i].albumId + " AND "
                } else {
                    MediaStore.Audio.Albums._ID + " != " + list[i].albumId
                }
                exclusionClause += clause
            }
        }
        return exclusionClause
    }

    /**
     * SKIP_DURATION is multiplied by 1000 to match MediaStore's millisecond durations; the default
     * 0 still drops zero-length tracks.
     */
    private fun getDurationFilter(): String {
        val sharedPreferences = BaseApplication.getInstance()
            .getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
        val rangeValue = sharedPreferences.getInt("SKIP_DURATION", 0) * 1000

        return " AND ${MediaStore.Audio.Media.DURATION} > $rangeValue"
    }
}
