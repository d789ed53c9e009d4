/*
 * Playlist row clicks: opening the row at a position, or opening its menu against an anchor view.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import android.view.View
import com.lanbefen.musicvideoplayer.models.PlaylistItem

interface OnPlaylistClickListenerCallback {
    fun onItemClick(playlistItem: PlaylistItem, position: Int)
    fun onMenuClick(playlistItem: PlaylistItem, anchor: View)
}
