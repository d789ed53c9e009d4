/*
 * Artist row callbacks: a plain tap, and a more tap that also passes the tapped view.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import android.view.View
import com.lanbefen.musicvideoplayer.models.ArtistItem

interface OnArtistOnClickListenerCallback {
    fun onArtistClick(artistItem: ArtistItem, position: Int)
    fun onArtistMoreClick(artistItem: ArtistItem, position: Int, view: View)
}
