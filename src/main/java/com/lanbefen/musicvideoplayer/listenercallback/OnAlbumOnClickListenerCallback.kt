/*
 * Album row callbacks: a plain tap, and a more tap that also passes the tapped view.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import android.view.View
import com.lanbefen.musicvideoplayer.models.AlbumItem

interface OnAlbumOnClickListenerCallback {
    fun onAlbumClick(albumItem: AlbumItem, position: Int)
    fun onAlbumMoreClick(albumItem: AlbumItem, position: Int, view: View)
}
