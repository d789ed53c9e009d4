/*
 * Delivers the artists a loader found, all at once as one list.
 */
package com.lanbefen.musicvideoplayer.listenercallback.loadercallback

import com.lanbefen.musicvideoplayer.models.ArtistItem

interface ArtistLoaderCallback {
    fun onArtistsLoaded(artistItems: ArrayList<ArtistItem>)
}
