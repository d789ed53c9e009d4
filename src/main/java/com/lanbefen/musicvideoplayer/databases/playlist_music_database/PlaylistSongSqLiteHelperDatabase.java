/*
 * Opens one SQLite file per playlist and creates its song table on first open. The table mirrors a
 * song's media fields plus play statistics, and query selects all of it.
 */
package com.lanbefen.musicvideoplayer.databases.playlist_music_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The song store of one playlist: a database file of its own, named by the playlist's
 * FAVORITE_ID (e.g. DEFAULT_FAVORITE or PLAYLIST_7), holding one table of that name.
 */
public class PlaylistSongSqLiteHelperDatabase extends SQLiteOpenHelper {
    public final String tableName;
    public final String query;

    public PlaylistSongSqLiteHelperDatabase(Context context, String favoriteId) {
        // The id is used unquoted as both the file name and the table name in SQL, so it must be a
        // valid SQL identifier.
        super(context, favoriteId, null, 1);
        tableName = favoriteId;
        query = "SELECT * FROM " + tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Rows inserted without COUNT_PLAYING start at 0 plays.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(SONG_ID INTEGER, TITLE NVARCHAR, "
                + "SONG_PATH NVARCHAR, ARTIST NVARCHAR, ALBULM NVARCHAR, TRACK_NUMBER INTEGER, ALBUM_ID INTEGER, "
                + "GENRE NVARCHAR, YEAR NVARCHAR, LYRICS NVARCHAR, ARTIST_ID INTEGER, DURATION NVARCHAR, "
                + "HOUR_PLAY INTEGER, COUNT_PLAYING INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
