// Stands in for the device's media scanner, which Robolectric's shadow only records: a scan answers
// each path with its row in the media store (the stand-in provider) as the scanner would.
package com.lanbefen.musicvideoplayer.view.activity.audiocutter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * As a Robolectric shadow, this replaces MediaScannerConnection's static scanFile wherever the
 * shadow is active.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // Looks up the external audio row whose _data column equals the path; mimeTypes are
            // ignored.
            try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
                // A null callback, or a path with no row, produces no call at all, so listeners
                // only ever see found rows.
                if (callback != null && c.moveToFirst()) {
                    callback.onScanCompleted(path, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
                }
            }
        }
    }
}
