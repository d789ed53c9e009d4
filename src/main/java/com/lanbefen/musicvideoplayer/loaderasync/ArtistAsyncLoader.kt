/*
 * Builds a filtered artist list from MediaStore. One query reads audio tracks under a selection
 * made of the music flag, hidden-folder, blocked-artist, blocked-album and minimum-duration
 * clauses. A second reads the artists table minus blocked artist ids. CursorJoiner pairs the two
 * by artist name, keeping only artists that still own a matching track, not pinned and with a
 * non-empty name. The list is passed to the optional callback and returned, and countArtists
 * counts distinct artist ids under the same track selection.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.content.Context
import android.database.Cursor
import android.database.CursorJoiner
import android.provider.MediaStore
import android.text.TextUtils

import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockDatabase
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockHelperDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinDaoDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinHelperDatabase
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.ArtistLoaderCallback
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

@Suppress("DEPRECATION")
class ArtistAsyncLoader(context: Context, private val loaderCallback: ArtistLoaderCallback?) :
    BaseAsyncTaskLoader<List<ArtistItem?>?>(context) {
    /**
     * Pin lookups remove pinned artists from the loaded list.
     */
    private val pinHelperDatabase = AppPinHelperDatabase(context)
    private val pinDaoDatabase = AppPinDaoDatabase(pinHelperDatabase)

    /**
     * Block tables provide the ids turned into exclusion clauses.
     */
    private val blockHelperDatabase = AppBlockHelperDatabase(context)
    private val blockDatabase = AppBlockDatabase(blockHelperDatabase)


    /**
     * Every track selection starts here, since each appended clause begins with " AND".
     */
    private val selection = "is_music != 0"

    override fun loadInBackground(): ArrayList<ArtistItem>? {
        val selection =
            "${this.selection}${buildFolderExclusion()}${buildExcludedArtistsClause()}${buildExcludedAlbumsClause()}${getDurationFilter()}"
        // Sorted by artist name so CursorJoiner can walk this cursor in step with the artist
        // cursor.
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            selection,
            null,
            MediaStore.Audio.Media.ARTIST + " ASC"
        )

        // Sorted by the same column as the track cursor, which the join requires; the selection
        // only drops blocked artist ids.
        val artistCursor: Cursor? = context.contentResolver.query(
            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
            null,
            buildArtistIdExclusion(),
            null,
            MediaStore.Audio.Media.ARTIST + " ASC"
        )

        val artistsList: ArrayList<ArtistItem> = ArrayList()

        // With no matching tracks the join is skipped, and the callback still receives an empty
        // list.
        if (cursor != null && cursor.count > 0) {
            if (artistCursor != null && artistCursor.count > 0) {
                // Only artists that still have songs left after the filters are kept
                val joinCursor = CursorJoiner(
                    artistCursor,
                    arrayOf(MediaStore.Audio.Artists.ARTIST),
                    cursor,
                    arrayOf(MediaStore.Audio.Artists.ARTIST)
                )
                for (result in joinCursor) {
                    when (result) {
                        // BOTH marks an artist row whose name matches a filtered track; unmatched
                        // rows on either side are ignored.
                        CursorJoiner.Result.BOTH -> {
                            val indexArtist = artistCursor.getColumnIndex(
                                MediaStore.Audio.Artists._ID
                            )
                            val indexArtistName =
                                artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)
                            val indexNumberOfAlbums = artistCursor.getColumnIndex(
                                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
                            )
                            val indexNumberOfTracks = artistCursor.getColumnIndex(
                                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
                            )

                            val artistId = artistCursor.getLong(indexArtist)
                            val artistName = artistCursor.getString(indexArtistName)
                            val numberOfAlbums =
                                artistCursor.getInt(indexNumberOfAlbums)
                            // Album and track counts come from the artists table, not from the
                            // filtered tracks.
                            val numberOfTracks = artistCursor.getInt(indexNumberOfTracks)


                            val item = ArtistItem(
                                artistId,
                                artistName,
                                numberOfAlbums,
                                numberOfTracks
                            )

                            // Artists with an empty name or a pin entry are left out.
                            if (!TextUtils.isEmpty(artistName) && !pinDaoDatabase.isArtistPinned(
                                    item
                                )
                            ) {
                                artistsList.add(item)
                            }
                        }
                        CursorJoiner.Result.RIGHT, CursorJoiner.Result.LEFT -> {}
                    }
                }
            }
            loaderCallback?.onArtistsLoaded(artistsList)
        } else {
            loaderCallback?.onArtistsLoaded(artistsList)
        }
        // Cursors are closed after the join, whichever branch ran.
        cursor?.close()
        artistCursor?.close()
        return artistsList
    }

    /** How many artists keep at least one song after the filters, pinned ones included. */
    fun countArtists(): Int {
        val selection =
            "${this.selection}${buildFolderExclusion()}${buildExcludedArtistsClause()}${buildExcludedAlbumsClause()}${getDurationFilter()}"
        // Projects only ARTIST_ID; a null cursor yields 0.
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.ARTIST_ID), selection, null, null
        ) ?: return 0
        // Collecting ids into a set counts each artist once however many tracks it has; use closes
        // the cursor.
        return cursor.use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toSet().size }
    }

    /**
     * Example: blocked artist ids 5 and 9 give " AND artist_id != 5 AND artist_id != 9".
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
     * Each blocked album adds a quoted-id clause such as " AND album_id != '7'".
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
     * A hidden folder /music/old adds " AND _data not like '/music/old/%'", dropping every file
     * beneath it.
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
     * Example: blocked artists 5 and 9 give "_id != 5 AND _id != 9", joined without a leading AND
     * because it is the whole selection.
     */
    private fun buildArtistIdExclusion(): String {
        val list = blockDatabase.getArtists()
        var exclusionClause = ""
        if (list.isNotEmpty()) {
            for (i in list.indices) {
                val clause = if (i < list.size - 1) {
                    MediaStore.Audio.Artists._ID + " != " + list[i].artistId + " AND "
                } else {
                    MediaStore.Audio.Artists._ID + " != " + list[i].artistId
                }
                exclusionClause += clause
            }
        }
        return exclusionClause
    }

    /**
     * The stored value is scaled by 1000 to milliseconds; 30 gives " AND duration > 30000".
     */
    private fun getDurationFilter(): String {
        val sharedPreferences =
            BaseApplication.getInstance().getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
        val rangeValue = sharedPreferences.getInt("SKIP_DURATION", 0) * 1000;

        return " AND ${MediaStore.Audio.Media.DURATION} > $rangeValue"
    }
}
