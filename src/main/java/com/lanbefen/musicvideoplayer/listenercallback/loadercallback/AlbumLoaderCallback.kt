/*
 * Delivers the albums a loader found, all at once as one list.
 */
package com.lanbefen.musicvideoplayer.listenercallback.loadercallback

import com.lanbefen.musicvideoplayer.models.AlbumItem

interface AlbumLoaderCallback {
    fun onAlbumsLoaded(albumItems: ArrayList<AlbumItem>)
}
