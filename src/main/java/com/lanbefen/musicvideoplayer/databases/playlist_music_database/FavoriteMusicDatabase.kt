/*
 * Keeps the list of playlists in FAVORITE_TABLE, where each row holds a display name
 * (FAVORITE_NAME), a key (FAVORITE_ID) and an ordering number (ID). The read methods scan the
 * whole table in ID order. For every row they open a PlaylistSongSqLiteHelperDatabase keyed by
 * FAVORITE_ID to count its songs, so one read opens as many song databases as there are rows. Four
 * reserved names mark built-in lists and get their own icons; any other name is a user playlist.
 * addPlaylist relies on getPlaylists for its duplicate check, and every method reassigns the
 * shared database field before using it.
 */
package com.lanbefen.musicvideoplayer.databases.playlist_music_database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.MediaStore
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class FavoriteMusicDatabase(var context: Context, var helperDatabase : FavoriteSqliteHelperDatabase) {
    /**
     * Supplies the running playlist counter read by addPlaylist and the editor used to advance it.
     */
    var preferences: PreferenceUtils = PreferenceUtils()
    /**
     * Shared handle reassigned from helperDatabase at the start of every method, so it refers to
     * the database most recently opened here; no method reads it before making that assignment.
     */
    lateinit var database: SQLiteDatabase


    /**
     * Builds one PlaylistItem per FAVORITE_TABLE row, in ascending ID order, with an icon chosen
     * by name and a song count. getColumnIndex returns -1 for a missing column, which lint flags;
     * the annotation silences that check, so FAVORITE_NAME, FAVORITE_ID and ID must exist in the
     * table. An empty table yields an empty list.
     */
    @SuppressLint("Range")
    fun getPlaylists(): ArrayList<PlaylistItem> {
        val itemList = ArrayList<PlaylistItem>()
        var playlistName: String?
        var playlistId: String?
        var numberSong: Int?
        var favoriteIcon: Int?
        database = helperDatabase.readableDatabase
        val selectQuery = "SELECT * FROM FAVORITE_TABLE ORDER BY ID ASC"
        val cursor: Cursor? = database.rawQuery(selectQuery, null)

        if (cursor != null) {
            cursor.use {
                if (cursor.count > 0) {
                    while (cursor.moveToNext()) {
                        var count = 0
                        playlistName = cursor.getString(cursor.getColumnIndex("FAVORITE_NAME"))
                        playlistId = cursor.getString(cursor.getColumnIndex("FAVORITE_ID"))
                        val playlistIndex = cursor.getInt(cursor.getColumnIndex("ID"))

                        // Each row's songs are reached through a helper keyed by its FAVORITE_ID.
                        // Its own query is run only to count rows, and any exception there leaves
                        // the count at 0. The helper is closed for each row before the next one
                        // opens.
                        val databaseSong = PlaylistSongSqLiteHelperDatabase(context, playlistId)
                        val selectSongQuery = databaseSong.query
                        val db: SQLiteDatabase = databaseSong.readableDatabase
                        val cursorSong: Cursor?

                        try {
                            cursorSong = db.rawQuery(selectSongQuery, null)

                            if(cursorSong != null){
                                count = cursorSong.count
                                cursorSong.close()
                            }
                        } catch (e: Exception){ }
                        databaseSong.close()

                        // Example: a row with ID 3, key PLAYLIST_3, name "My Mix" and 5 song rows
                        // falls to else and becomes PlaylistItem(3, PLAYLIST_3, My Mix,
                        // icon_song_transparent, 5).
                        when (playlistName) {
                            "DEFAULT_FAVORITE" -> {
                                numberSong = count
                                favoriteIcon = R.drawable.icon_playlist_favorite
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                            "TABLE_MOST_PLAYING" -> {
                                numberSong = count
                                favoriteIcon = R.drawable.icon_playlist_most_play
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                            "TABLE_RECENT_ADDED" -> {
                                // The recently added list ignores the stored count. Instead, a
                                // MusicAsyncLoader limited to songs added within the week counts
                                // them; its callback is empty because only countSongs is used.
                                val recentAddLoader = MusicAsyncLoader(context, object : SongLoaderCallback{
                                    override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {}
                                })
                                recentAddLoader.setAddedWithinWeek()
                                recentAddLoader.sortOrder = MediaStore.Audio.Media.TITLE_KEY
                                numberSong = recentAddLoader.countSongs()

                                favoriteIcon = R.drawable.icon_playlist_recent_added
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                            "TABLE_LAST_PLAYING" -> {
                                numberSong = count
                                favoriteIcon = R.drawable.icon_playlist_last_playing
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                            else -> {
                                numberSong = count
                                favoriteIcon = R.drawable.icon_song_transparent
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                        }
                    }
                }
                cursor.close()
                // The helper is closed after the scan, so a caller that writes next, such as
                // addPlaylist, has to reopen it.
                helperDatabase.close()
            }
        }
        return itemList
    }

    /**
     * Same scan as getPlaylists, but the most played, recently added and last played lists are
     * skipped, which leaves the default favorites plus user playlists. Example: rows
     * DEFAULT_FAVORITE, TABLE_MOST_PLAYING and "Road Trip" yield two items.
     */
    @SuppressLint("Range")
    fun getCustomPlaylists(): ArrayList<PlaylistItem> {
        val itemList = ArrayList<PlaylistItem>()
        var playlistName: String?
        var playlistId: String?
        var numberSong: Int?
        var favoriteIcon: Int?
        database = helperDatabase.readableDatabase
        val selectQuery = "SELECT * FROM FAVORITE_TABLE ORDER BY ID ASC"
        val cursor: Cursor? = database.rawQuery(selectQuery, null)

        if (cursor != null) {
            cursor.use {
                if (cursor.count > 0) {
                    while (cursor.moveToNext()) {
                        var count = 0
                        playlistName = cursor.getString(cursor.getColumnIndex("FAVORITE_NAME"))
                        playlistId = cursor.getString(cursor.getColumnIndex("FAVORITE_ID"))
                        val playlistIndex = cursor.getInt(cursor.getColumnIndex("ID"))

                        val databaseSong = PlaylistSongSqLiteHelperDatabase(context, playlistId)
                        val selectSongQuery = databaseSong.query
                        val db: SQLiteDatabase = databaseSong.readableDatabase
                        val cursorSong: Cursor?

                        try {
                            cursorSong = db.rawQuery(selectSongQuery, null)

                            if(cursorSong != null){
                                count = cursorSong.count
                                cursorSong.close()
                            }
                        } catch (e: Exception){ }
                        databaseSong.close()

                        when (playlistName) {
                            "DEFAULT_FAVORITE" -> {
                                numberSong = count
                                favoriteIcon = R.drawable.icon_playlist_favorite
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                            "TABLE_MOST_PLAYING" -> {}
                            "TABLE_RECENT_ADDED" -> {}
                            "TABLE_LAST_PLAYING" -> {}
                            else -> {
                                numberSong = count
                                favoriteIcon = R.drawable.icon_song_transparent
                                itemList.add(PlaylistItem(playlistIndex,playlistId,playlistName,favoriteIcon!!,numberSong))
                            }
                        }
                    }
                }
                cursor.close()
                helperDatabase.close()
            }
        }
        return itemList
    }

    /**
     * Looks up a playlist by exact display name and returns it with icon_none and its song count,
     * or null when no row matches. Every row's song database is still opened and counted. If
     * several rows share the name, the one with the highest ID wins, because later matches
     * overwrite findItem.
     */
    @SuppressLint("Range")
    fun findPlaylist(playlistName : String): PlaylistItem? {
        var findItem : PlaylistItem? = null
        var playlistNameTmp: String?
        var playlistId: String?
        var numberSong: Int?
        database = helperDatabase.readableDatabase
        val selectQuery = "SELECT * FROM FAVORITE_TABLE ORDER BY ID ASC"
        val cursor: Cursor? = database.rawQuery(selectQuery, null)

        if (cursor != null) {
            cursor.use {
                if (cursor.count > 0) {
                    while (cursor.moveToNext()) {
                        var countSong = 0
                        playlistNameTmp = cursor.getString(cursor.getColumnIndex("FAVORITE_NAME"))
                        playlistId = cursor.getString(cursor.getColumnIndex("FAVORITE_ID"))
                        val playlistIndex = cursor.getInt(cursor.getColumnIndex("ID"))

                        val databaseSong = PlaylistSongSqLiteHelperDatabase(context, playlistId)
                        val selectSongQuery = databaseSong.query
                        val db: SQLiteDatabase = databaseSong.readableDatabase
                        val cursorSong: Cursor?

                        try {
                            cursorSong = db.rawQuery(selectSongQuery, null)

                            if(cursorSong != null){
                                countSong = cursorSong.count
                                cursorSong.close()
                            }
                        } catch (e: Exception){ }
                        databaseSong.close()

                        if (playlistNameTmp == playlistName){
                            numberSong = countSong
                            val favoriteIcon = R.drawable.icon_none
                            findItem = PlaylistItem(playlistIndex,playlistId,playlistNameTmp,favoriteIcon,numberSong)
                        }
                    }
                }
                cursor.close()
                helperDatabase.close()
            }
        }
        return findItem
    }

    /**
     * Inserts a row for playlistName unless a playlist with that display name already exists. It
     * returns true only when a new row was written, since SQLiteDatabase.insert returns -1 on
     * failure.
     */
    fun addPlaylist(playlistName: String): Boolean {
        val id = preferences.playlistId
        val insertVal: Long
        val playlistId = "PLAYLIST_${id}"

        // The counter is advanced before the duplicate check, so a rejected name still uses up a
        // number. Example: with counter 4 the key built above is PLAYLIST_4, and 5 is stored
        // whether or not the insert happens.
        val editor = preferences.getEditor()
        editor.putInt("pref_id_playlist", id+1)
        editor.apply()

        // The duplicate check compares display names across all rows, reserved ones included.
        // getPlaylists also closes helperDatabase, which is why a fresh writableDatabase is taken
        // below.
        val playlist = getPlaylists()
        val playlistNames = arrayListOf<String>()
        for (i in 0 until playlist.size){
            playlistNames.add(playlist[i].playlistName)
        }

        val exist = playlistNames.contains(playlistName)
        if (exist){
            insertVal = -1
        } else {
            val contentValues = ContentValues()
            database = helperDatabase.writableDatabase

            // Reserved names use the name itself as FAVORITE_ID, so the built-in lists keep fixed
            // keys, while user playlists get the numbered PLAYLIST_ key.
            if (playlistName == "DEFAULT_FAVORITE" || playlistName == "TABLE_MOST_PLAYING" || playlistName == "TABLE_RECENT_ADDED" || playlistName == "TABLE_LAST_PLAYING"){
                contentValues.put("FAVORITE_NAME", playlistName)
                contentValues.put("FAVORITE_ID", playlistName)
            } else {
                contentValues.put("FAVORITE_NAME", playlistName)
                contentValues.put("FAVORITE_ID", playlistId)
            }
            // ID takes preferences.playlistId as read at this point, after the counter write
            // above; the read methods order rows by this column.
            contentValues.put("ID", preferences.playlistId)

            val success = database.insert("FAVORITE_TABLE", null, contentValues)

            insertVal = success
        }
        return insertVal != (-1).toLong()
    }

    /**
     * Renames the playlist called oldName. True when a row changed.
     */
    fun updateFavoriteName(oldName: String, newName: String): Boolean {
        // Only FAVORITE_NAME changes and FAVORITE_ID stays, so the playlist keeps its song
        // database. Every row named oldName is renamed.
        val contentValues = ContentValues()
        contentValues.put("FAVORITE_NAME", newName)
        database = helperDatabase.writableDatabase
        return database.update("FAVORITE_TABLE", contentValues, "FAVORITE_NAME = ?", arrayOf(oldName)) > 0
    }

    /**
     * Removes the playlist's row and drops its songs. True when the row was deleted.
     */
    fun deletePlaylist(playlist: PlaylistItem): Boolean {
        // Rows are matched by FAVORITE_ID, not by name. Context.deleteDatabase then removes the
        // database named by that ID, but only when a row was deleted, so a failed delete leaves
        // the songs untouched.
        database = helperDatabase.writableDatabase
        val deleted = database.delete("FAVORITE_TABLE", "FAVORITE_ID = ?", arrayOf(playlist.favoriteId)) > 0
        if (deleted) {
            context.deleteDatabase(playlist.favoriteId)
        }
        return deleted
    }
}
