/*
 * Keeps a list of songs in one table of a helper-provided database, taking the table name and the
 * listing query from the helper at construction. addOrUpdateSong either inserts a song's full
 * details or, when findSong already sees its SONG_ID, only refreshes HOUR_PLAY to the current
 * time. addSongToMostPlaying builds on that and then raises COUNT_PLAYING by one. getSongs runs
 * the current query, which sortByMostPlayed can switch to the 30 rows with the highest play count,
 * and deletes rows whose file no longer exists.
 */
package com.lanbefen.musicvideoplayer.databases.playlist_music_database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.MusicItem;

import java.io.File;
import java.util.ArrayList;

public class PlaylistMusicDatabase {
    public final PlaylistSongSqLiteHelperDatabase helper;
    public SQLiteDatabase database;
    /**
     * Starts as the helper's query and is used by every later getSongs call until sortByMostPlayed
     * replaces it; nothing in this class restores the original.
     */
    public String query;
    public final String tableName;
    public PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase helperDatabase) {
        helper = helperDatabase;
        tableName = helper.tableName;
        query = helper.query;
    }

    public long addOrUpdateSong(MusicItem musicItem) {
        // Looked up before the writable database is opened, because findSong closes the helper
        // when the song is missing and would otherwise close the database this method is about to
        // use.
        MusicItem checkItem = findSong(musicItem);
        database = helper.getWritableDatabase();
        ContentValues param = new ContentValues();
        if (checkItem != null) {
            param.put("HOUR_PLAY", java.lang.System.currentTimeMillis());
            // For a stored song only HOUR_PLAY changes, and the other columns keep their stored
            // values even if the MusicItem's details differ. Returns the number of rows updated.
            return database.update(tableName, param, "SONG_ID" + " = ?", new String[]{String.valueOf(musicItem.id)});
        } else {
            param.put("TITLE", musicItem.title);
            param.put("SONG_ID", musicItem.id);
            param.put("SONG_PATH", musicItem.path);
            param.put("ARTIST", musicItem.artist);
            // ALBULM must be written exactly as getSongs and findSong read it, or the album would
            // be stored in a column they never look at.
            param.put("ALBULM", musicItem.album);
            param.put("TRACK_NUMBER", musicItem.trackNumber);
            param.put("ALBUM_ID", musicItem.albumId);
            param.put("GENRE", musicItem.genre);
            param.put("YEAR", musicItem.year);
            param.put("LYRICS", musicItem.lyrics);
            param.put("ARTIST_ID", musicItem.artistId);
            param.put("DURATION", musicItem.duration);
            param.put("HOUR_PLAY", java.lang.System.currentTimeMillis());
            // Returns the new row id, or -1 when SQLite rejects the insert.
            return database.insert(tableName, null, param);
        }
    }

    public void removeSong(MusicItem musicItem) {
        database = helper.getWritableDatabase();
        // Deletes every row with this SONG_ID, so any repeated rows for the song go together.
        database.delete(tableName, "SONG_ID" + " = ?", new String[]{String.valueOf(musicItem.id)});
    }
    @SuppressLint("Range")
    public ArrayList<MusicItem> getSongs() {
        ArrayList<MusicItem> playlistSongs = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Uses the current query field, so the order and row limit depend on whether
            // sortByMostPlayed has run.
            cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getInt(cursor.getColumnIndex("SONG_ID"));
                        String titleSong = cursor.getString(cursor.getColumnIndex("TITLE"));
                        String artist = cursor.getString(cursor.getColumnIndex("ARTIST"));
                        String album = cursor.getString(cursor.getColumnIndex("ALBULM"));
                        int numberTrack = cursor.getInt(cursor.getColumnIndex("TRACK_NUMBER"));
                        long albumId = cursor.getLong(cursor.getColumnIndex("ALBUM_ID"));
                        cursor.getString(cursor.getColumnIndex("GENRE"));
                        String path = cursor.getString(cursor.getColumnIndex("SONG_PATH"));
                        String year = cursor.getString(cursor.getColumnIndex("YEAR"));
                        cursor.getString(cursor.getColumnIndex("LYRICS"));
                        long artistId = cursor.getInt(cursor.getColumnIndex("ARTIST_ID"));
                        String duration = cursor.getString(cursor.getColumnIndex("DURATION"));
                        cursor.getInt(cursor.getColumnIndex("COUNT_PLAYING"));
                        cursor.getInt(cursor.getColumnIndex("HOUR_PLAY"));
                        // Genre, lyrics, play count and last play time are read but not carried into the list item
                        MusicItem musicItem = new MusicItem(id, titleSong, artist, album, numberTrack, albumId, "", path, false, year, "", artistId, duration, 0L, 0);
                        // A row whose SONG_PATH no longer names an existing file is deleted
                        // instead of listed, so a song removed from storage disappears from the
                        // list on the next getSongs.
                        boolean checkLostSong = new File(path).exists();
                        if (checkLostSong) {
                            playlistSongs.add(musicItem);
                        } else {
                            // Deletes by SONG_ID through removeSong, while the loop goes on
                            // reading the remaining rows from the same cursor.
                            removeSong(musicItem);
                        }
                    }
                }
                cursor.close();
                // Closes the helper after the scan; the next method call reopens it.
                helper.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlistSongs;
    }
    @SuppressLint("Range")
    public MusicItem findSong(MusicItem musicItem) {
        // Stays null when musicItem is null or when no row has its SONG_ID.
        MusicItem checkSong = null;
        if (musicItem != null) {
            database = helper.getReadableDatabase();
            String comparator = " = ";
            // The numeric id is written straight into the SQL text, so an id of 57 gives "SELECT *
            // FROM <table> WHERE SONG_ID = 57".
            String querry = "SELECT * FROM "
                    + tableName + " WHERE "
                    + "SONG_ID" + comparator
                    + musicItem.id
                    + "";

            Cursor cursor = database.rawQuery(querry, null);
            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // Only the first matching row becomes a MusicItem.
                        if (cursor.moveToNext()) {

                            long id = cursor.getLong(cursor.getColumnIndex("SONG_ID"));
                            String titleSong = cursor.getString(cursor.getColumnIndex("TITLE"));
                            String artist = cursor.getString(cursor.getColumnIndex("ARTIST"));
                            String album = cursor.getString(cursor.getColumnIndex("ALBULM"));
                            int numberTrack = cursor.getInt(cursor.getColumnIndex("TRACK_NUMBER"));
                            long albumId = cursor.getLong(cursor.getColumnIndex("ALBUM_ID"));
                            String genre = cursor.getString(cursor.getColumnIndex("GENRE"));
                            String path = cursor.getString(cursor.getColumnIndex("SONG_PATH"));
                            String year = cursor.getString(cursor.getColumnIndex("YEAR"));
                            String lyrics = cursor.getString(cursor.getColumnIndex("LYRICS"));
                            long artistId = cursor.getLong(cursor.getColumnIndex("ARTIST_ID"));
                            String duration = cursor.getString(cursor.getColumnIndex("DURATION"));
                            int playCount = cursor.getInt(cursor.getColumnIndex("COUNT_PLAYING"));
                            long hour_play = cursor.getLong(cursor.getColumnIndex("HOUR_PLAY"));

                            // Unlike the items built by getSongs, this one carries the genre,
                            // lyrics, last play time and play count from the row.
                            checkSong = new MusicItem(id, titleSong, artist, album, numberTrack, albumId, genre, path, false, year, lyrics, artistId, duration, hour_play, playCount);
                        }
                    }
                    cursor.close();
                    // The helper is only closed when no matching song was found
                    if (checkSong == null) {
                        helper.close();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return checkSong;
    }

    public void sortByMostPlayed() {
        String selectFrom = "SELECT * FROM ", orderBy = " ORDER BY ";

        // From now on getSongs returns rows ordered by COUNT_PLAYING from highest down, at most 30
        // of them; rows with equal counts come in no defined order.
        query = selectFrom + tableName + orderBy + "COUNT_PLAYING" + " DESC limit 30";
    }

    /**
     * Counts one more play of the song: COUNT_PLAYING goes up by one (the song is stored first
     * when the table does not hold it yet).
     */
    public void addSongToMostPlaying(MusicItem musicItem) {
        // A null song is ignored before any database access.
        if (musicItem == null) {
            return;
        }
        // Makes sure the song has a row and stamps HOUR_PLAY before the counter changes, so the
        // UPDATE below finds the row once it has been stored.
        addOrUpdateSong(musicItem);
        database = helper.getWritableDatabase();
        // The increment happens inside SQL, so the count is never read into Java first. Here the
        // id is a bind argument, unlike findSong, which writes it into the SQL text.
        database.execSQL("UPDATE " + tableName + " SET COUNT_PLAYING = COUNT_PLAYING + 1 WHERE SONG_ID = ?",
                new Object[]{musicItem.id});
    }
}
