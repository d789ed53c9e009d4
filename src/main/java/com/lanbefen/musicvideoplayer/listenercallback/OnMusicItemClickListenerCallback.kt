/*
 * Clicks on a song row: the row itself, or its more button, which also passes the clicked view.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import android.view.View
import com.lanbefen.musicvideoplayer.models.MusicItem

interface OnMusicItemClickListenerCallback {
    fun onItemClick(musicItem: MusicItem, position: Int)
    fun onMoreClick(musicItem: MusicItem, position: Int, view: View)
}
