/*
 * Stores local videos as favourites in the FAVORITE_VIDEO table that
 * FavoriteVideoSqLiteHelperDatabase creates, and offers insert, delete, a membership check and a
 * full listing. Each method fetches a handle from the helper into the shared database field before
 * using it, so that field holds only the most recently fetched handle. insertFavoriteVideo first
 * calls isFavoriteVideo and skips videos that are already stored. After a successful insert path
 * it posts a sticky RefreshFavoriteVideoEvent so that subscribers reload the list.
 */
package com.lanbefen.musicvideoplayer.databases.playlist_video_database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.eventbus.RefreshFavoriteVideoEvent;
import com.lanbefen.musicvideoplayer.models.VideoItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class FavoriteVideoDatabase {

    public SQLiteDatabase database;
    public final FavoriteVideoSqLiteHelperDatabase helper;

    public FavoriteVideoDatabase(FavoriteVideoSqLiteHelperDatabase db) {
        this.helper = db;
    }

    public void deleteFavoriteVideo(VideoItem video) {
        database = helper.getWritableDatabase();
        // Removes every row whose VIDEO_ID matches the id, which is bound as text; when nothing
        // matches, the call changes nothing.
        database.delete("FAVORITE_VIDEO", "VIDEO_ID = ?", new String[] {String.valueOf(video.videoId)});
    }

    public long insertFavoriteVideo(VideoItem video) {
        // When the video is already stored, the method returns -1 without writing or posting an
        // event, which is the same value SQLiteDatabase.insert returns on failure.
        if (!isFavoriteVideo(video)) {
            database = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("VIDEO_ID", video.videoId);
            cv.put("VIDEO_PATH", video.path);
            cv.put("VIDEO_TITLE", video.title);
            cv.put("VIDEO_ARTIST", video.thumbnail);
            cv.put("VIDEO_DURATION", video.duration);
            cv.put("VIDEO_RESOLUTION", video.folderName);
            cv.put("VIDEO_SIZE", video.size);
            cv.put("VIDEO_DATE_TAKEN", video.dateAdded);
            long categoryId = database.insert("FAVORITE_VIDEO", null, cv);
            // Because the event is sticky, a subscriber that registers after the insert still
            // receives the latest one.
            EventBus.getDefault().postSticky(new RefreshFavoriteVideoEvent(true));
            return categoryId;
        }
        return -1;
    }

    public boolean isFavoriteVideo(VideoItem video) {
        // A null video counts as not a favourite.
        if (video != null) {
            database = helper.getReadableDatabase();
            String selectQuery = "SELECT * FROM FAVORITE_VIDEO WHERE VIDEO_ID = " + video.videoId + "";
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                // Only the row count leaves this method, because the cursor is closed before it
                // returns.
                boolean found = cursor.getCount() > 0;
                cursor.close();
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every favourite video, in insertion order.
     */
    public ArrayList<VideoItem> displayFavoriteVideo() {
        ArrayList<VideoItem> videos = new ArrayList<>();
        database = helper.getReadableDatabase();
        try (Cursor cursor = database.rawQuery("SELECT VIDEO_ID, VIDEO_TITLE, VIDEO_PATH, VIDEO_ARTIST, VIDEO_DURATION, "
                + "VIDEO_SIZE, VIDEO_RESOLUTION, VIDEO_DATE_TAKEN FROM FAVORITE_VIDEO ORDER BY ID", null)) {
            while (cursor.moveToNext()) {
                // Positions 0 to 7 follow the SELECT list, which must keep the argument order of
                // the VideoItem constructor; reordering either side shifts values into the wrong
                // fields.
                videos.add(new VideoItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getLong(4), cursor.getLong(5), cursor.getString(6), cursor.getLong(7)));
            }
        }
        return videos;
    }
}
