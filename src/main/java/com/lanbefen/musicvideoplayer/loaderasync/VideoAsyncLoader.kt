/*
 * Lists every MediaStore video outside the hidden video folders as VideoItems, with size in whole
 * megabytes and DATE_ADDED as the date. The hidden folders from preferences become the query's
 * only WHERE clause through pathExclusionSelection. The list goes to the optional callback and is
 * returned, even when the cursor is null.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video.Media
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.VideoLoaderCallback
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class VideoAsyncLoader(context: Context, private val callback: VideoLoaderCallback?) :
    BaseAsyncTaskLoader<ArrayList<VideoItem>>(context) {
    @SuppressLint("Range")
    override fun loadInBackground(): ArrayList<VideoItem> {
        val contentResolver = context.contentResolver
        val videoUri = Media.EXTERNAL_CONTENT_URI
        // The hidden-folder filter is the whole WHERE clause, and no hidden folders give an empty
        // selection.
        val selection = this.pathExclusionSelection
        val cursor = contentResolver?.query(videoUri, null, selection, null, null)
        val videoItems = arrayListOf<VideoItem>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                //Columns:
                val id: Long = cursor.getLong(cursor.getColumnIndex(Media._ID))
                val data =
                    cursor.getString(cursor.getColumnIndex(Media.DATA))
                val title =
                    cursor.getString(cursor.getColumnIndex(Media.TITLE))
                val artist =
                    cursor.getString(cursor.getColumnIndex(Media.ARTIST))
                val duration: Long =
                    cursor.getLong(cursor.getColumnIndex(Media.DURATION))
                // Integer division gives whole megabytes, e.g. 3,500,000 bytes → 3,417 KB → 3 MB.
                val size = cursor.getLong(cursor.getColumnIndex(Media.SIZE)) / 1024 / 1024
                val resolution =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION))
                val dateAdded: Long =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                videoItems.add(VideoItem(id, title, data, artist, duration, size, resolution, dateAdded))
            }
            cursor.close()
        }
        callback?.onVideoListLoaded(videoItems)
        return videoItems
    }

    /**
     * Clauses are joined with ' AND ' between them and have no leading AND, since this is the only
     * condition. Folders '/a' and '/b' give "DATA not like '/a/%' AND DATA not like '/b/%'", which
     * also excludes their subfolders.
     */
    private val pathExclusionSelection: String
        get() {
            val selection = StringBuilder()
            val foldersItems = PreferenceUtils().hiddenFolderVideoIds
            val size = foldersItems.size
            if (size > 0) {
                var index = 0
                for (f in foldersItems) {
                    // index counts from 1, so index < size holds for every folder except the last,
                    // which gets no trailing AND.
                    index++
                    // Quotes in folder paths are doubled so the SQL literal stays intact
                    if (index < foldersItems.size) {
                        selection.append(
                            MediaColumns.DATA + " not like '").append(f.replace("'", "''"))
                            .append("/%' AND ")
                    } else {
                        selection.append(
                            MediaColumns.DATA + " not like '").append(f.replace("'", "''"))
                            .append("/%'")
                    }
                }
            }
            return selection.toString()
        }
}
