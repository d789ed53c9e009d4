/*
 * Searches MediaStore videos whose title contains the query and turns each row into a VideoItem,
 * with size in whole megabytes. An empty query calls onEmptyQuery and returns an empty list
 * without querying. Any other query reports its results through onVideosLoaded, even when there
 * are none. The listener interface at the end defines these two callbacks.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import android.provider.MediaStore.Video.Media
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.models.VideoItem

class SearchVideoAsyncLoader(context: Context, private val callback: OnSearchVideoLoaderListener) :
    BaseAsyncTaskLoader<ArrayList<VideoItem>>(context) {

    var query: String = ""

    /**
     * Range lint is suppressed because getColumnIndex results are used without checking for -1.
     */
    @SuppressLint("Range")
    override fun loadInBackground(): ArrayList<VideoItem> {
        val contentResolver = context.contentResolver
        val videoUri = Media.EXTERNAL_CONTENT_URI
        val videoItems = arrayListOf<VideoItem>()
        if (query.isNotEmpty()) {
            val cursor = contentResolver?.query(videoUri,
                null,
                Media.TITLE + " LIKE ?",
                arrayOf("%$query%"),
                null)
            cursor?.run {
                while (moveToNext()) {
                    //Columns:
                    val id: Long =
                        getLong(getColumnIndex(Media._ID))
                    val data =
                        getString(getColumnIndex(Media.DATA))
                    val title =
                        getString(getColumnIndex(Media.TITLE))
                    val artist =
                        getString(getColumnIndex(Media.ARTIST))
                    val duration: Long =
                        getLong(getColumnIndex(Media.DURATION))
                    // Bytes become whole megabytes by integer division, so 5,000,000 bytes give
                    // 4,882 KB, then 4 MB.
                    val size = getLong(getColumnIndex(Media.SIZE)) / 1024 / 1024
                    val resolution =
                        getString(getColumnIndex(MediaStore.Video.Media.RESOLUTION))
                    // The value passed as the item's date comes from DATE_TAKEN, not DATE_ADDED.
                    val dateAdded: Long =
                        getLong(getColumnIndex(MediaStore.Video.Media.DATE_TAKEN))
                    videoItems.add(
                        VideoItem(
                            id,
                            title,
                            data,
                            artist,
                            duration,
                            size,
                            resolution,
                            dateAdded
                        )
                    )
                }
                close()
            }
            // This also runs when the cursor was null, passing an empty list.
            callback.onVideosLoaded(videoItems)
        } else {
            callback.onEmptyQuery()
        }
        return videoItems
    }

    interface OnSearchVideoLoaderListener {
        fun onVideosLoaded(videoItems: ArrayList<VideoItem>)
        fun onEmptyQuery()
    }
}
