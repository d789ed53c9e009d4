/*
 * Scans MediaStore's Files table for video rows, groups their directory paths by the row's PARENT
 * id, and turns each group into a FolderItem carrying the folder name, the video count, the first
 * video's directory and the PARENT id. The LinkedHashMap keeps first-seen order, so folders come
 * out in the order the provider returned their first video. With skipExcluded set, folders whose
 * folderPath is in the hidden video folder preference are dropped. The list goes to the callback
 * and is returned; any exception returns the list as built so far and skips the callback.
 */
package com.lanbefen.musicvideoplayer.loaderasync

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import com.lanbefen.musicvideoplayer.baseapp.BaseAsyncTaskLoader
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.VideoFolderScanningCallback
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

class FolderVideoAsyncLoader(
    context: Context,
    private val skipExcluded: Boolean,
    private val callback: VideoFolderScanningCallback
) : BaseAsyncTaskLoader<ArrayList<FolderItem>>(context) {
    override fun loadInBackground(): ArrayList<FolderItem> {
        val folderItems = arrayListOf<FolderItem>()
        val imagesMap = LinkedHashMap<Int, ArrayList<String>>()
        val hiddenFolders = PreferenceUtils().hiddenFolderVideoIds
        try {
            // A null cursor returns the empty list, and the callback is not called.
            val cursor: Cursor = context.contentResolver?.query(
                MediaStore.Files.getContentUri("external"),
                null,
                FileColumns.MEDIA_TYPE + " = ?",
                arrayOf(FileColumns.MEDIA_TYPE_VIDEO.toString()),
                null
            ) ?: return folderItems
            return cursor.use {
                while (it.moveToNext()) {
                    val path = it.getString(it.getColumnIndex(FileColumns.DATA))
                    val bucketId = it.getInt(it.getColumnIndex(FileColumns.PARENT))
                    val endIndex = path.lastIndexOf("/")
                    // This strips the file name, so '/storage/Movies/a.mp4' gives
                    // '/storage/Movies'. A path without '/' makes substring throw, and the catch
                    // turns that into an early return.
                    val imagesFile = path.substring(0, endIndex)
                    if (!imagesMap.containsKey(bucketId)) {
                        imagesMap[bucketId] = ArrayList(listOf(imagesFile))
                    } else {
                        imagesMap[bucketId]!!.add(imagesFile)
                    }
                }
                for ((keyLevel, value) in imagesMap) {
                    val keyPath = value[0]
                    val paths = imagesMap[keyLevel]
                    val listSize = paths!!.size
                    if (listSize > 0) {
                        // This takes the last segment of the directory, e.g. 'Movies' from
                        // '/storage/Movies'.
                        val startIndex = keyPath.lastIndexOf("/") + 1
                        val folderName = keyPath.substring(startIndex, keyPath.length)

                        val folderItem = FolderItem(
                            folderName, listSize, keyPath, keyLevel
                        )
                        if (skipExcluded) {
                            val isExist = hiddenFolders.contains(folderItem.folderPath)
                            if (!isExist) folderItems.add(folderItem)
                        } else folderItems.add(folderItem)
                    }
                }
                callback.onVideoFoldersLoaded(folderItems)
                folderItems
            }
        } catch (e: Exception) {
            return folderItems
        }
    }
}
