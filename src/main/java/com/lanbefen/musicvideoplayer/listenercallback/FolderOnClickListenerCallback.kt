/*
 * Click callback for a list that mixes folders and songs; it passes the tapped item and its
 * position.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem

interface FolderOnClickListenerCallback {
    fun onFolderClick(folderItem: FolderItem, position: Int)
    fun onSongClick(musicItem: MusicItem, position: Int)
}
