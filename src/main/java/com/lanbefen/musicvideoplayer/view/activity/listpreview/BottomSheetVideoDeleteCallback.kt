/*
 * Handles a request to delete a video from the list preview screen. On Android 11 and above, it
 * looks up the video's MediaStore id by file path and opens the system delete-confirmation prompt.
 * The result of that prompt returns to ActivityListPreview under its deleteVideoRequestCode. Below
 * Android 11 it deletes the file directly through AppUtils.deleteVideo.
 */
package com.lanbefen.musicvideoplayer.view.activity.listpreview

import android.content.ContentUris
import android.content.IntentSender
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteVideoCallback
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.utils.AppUtils

class BottomSheetVideoDeleteCallback(private val activity: ActivityListPreview) :
    OnDeleteVideoCallback {

    override fun onRequestDelete(videoItem: VideoItem) {
        // Stored on the activity before any prompt is shown, so the item is already set by the
        // time the result comes back.
        activity.deletingVideoItem = videoItem

        val dbFavorite = FavoriteVideoSqLiteHelperDatabase(activity)
        // Below Android 11 the file goes at once, so the favorite row is removed here. From 11 on
        // ActivityListPreview removes it only once the user confirms the system prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) dbFavorite.writableDatabase.delete(
            "FAVORITE_VIDEO", "VIDEO_ID = ?",
            arrayOf(videoItem.videoId.toString())
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val videoContentUri = MediaStore.Video.Media.getContentUri("external")
            var mediaId = 0L

            // Finds the row id in the Files table whose DATA column equals the video's file path.
            val cursor: Cursor? =
                activity.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    arrayOf(MediaStore.Files.FileColumns._ID), MediaStore.Files.FileColumns.DATA + "=?",
                    arrayOf(videoItem.path), null
                )
            if (cursor != null) {
                // If several rows match, the last id wins. If none match, mediaId stays 0 and id 0
                // is appended to the URI.
                while (cursor.moveToNext()) {
                    val idIndex: Int = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                    mediaId = java.lang.Long.parseLong(cursor.getString(idIndex))
                }
                cursor.close()
            }

            val videoUri = ContentUris.withAppendedId(videoContentUri, mediaId)

            val listUri = ArrayList<Uri>()

            listUri.add(videoUri)

            val pendingIntent = MediaStore.createDeleteRequest(activity.contentResolver, listUri).intentSender
            // createDeleteRequest exists only from API 30, which is why it sits inside the Android
            // 11 branch.
            val request  = MediaStore.createDeleteRequest(activity.contentResolver, listUri)

            try {
                activity.startIntentSenderForResult(
                    request.intentSender, activity.deleteVideoRequestCode, null, 0, 0, 0, null
                )
            } catch (e: IntentSender.SendIntentException) {
                // If the prompt cannot be launched, the error is only printed and nothing is
                // deleted.
                e.printStackTrace()
            }
        } else {
            AppUtils.deleteVideo(this.activity, videoItem)
        }
    }

    /**
     * Intentionally left empty, so removal needs no extra work here.
     */
    override fun onVideoRemoved(videoItem: VideoItem) {

    }
}
