/*
 * Delivers the video folders a scan found, all at once as one list.
 */
package com.lanbefen.musicvideoplayer.listenercallback.loadercallback

import com.lanbefen.musicvideoplayer.models.FolderItem

interface VideoFolderScanningCallback {
    fun onVideoFoldersLoaded(folderItems: ArrayList<FolderItem>)
}
