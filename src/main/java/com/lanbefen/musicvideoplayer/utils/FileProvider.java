/*
 * Starts the system share chooser for one media file or for a list of music items. Each file is
 * handed over by its media store content uri, and the read-permission flag lets the receiving app
 * open it. Paths the media store does not know fall back to file uris.
 */
package com.lanbefen.musicvideoplayer.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanbefen.musicvideoplayer.models.MusicItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares media files with other apps through their media store content uris.
 */
public class FileProvider {

    public void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, uriOf(context, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser carries FLAG_ACTIVITY_NEW_TASK so the share can be started from a context
        // that is not an activity.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void shareListMusic(Context context, ArrayList<MusicItem> list) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (MusicItem item : list) {
            uris.add(uriOf(context, item.path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A list is always shared as audio, whatever the files' extensions.
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Uri uriOf(Context context, String path) {
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + " = ?", new String[]{path}, null)) {
            // The DATA column must equal the path exactly, and only the first matching row's _ID
            // is used.
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(files, cursor.getLong(0));
            }
        }
        return Uri.fromFile(new File(path));
    }

    private static String mimeType(String path) {
        String lower = path.toLowerCase();
        // The check ignores case, so "Clip.MP4" counts as video; every other extension, unknown
        // ones included, is sent as audio.
        return lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".3gp") || lower.endsWith(".webm")
                ? "video/*" : "audio/*";
    }
}
