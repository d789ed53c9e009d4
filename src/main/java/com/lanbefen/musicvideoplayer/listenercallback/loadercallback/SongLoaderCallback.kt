/*
 * Delivers the songs a loader found, all at once as one list.
 */
package com.lanbefen.musicvideoplayer.listenercallback.loadercallback

import com.lanbefen.musicvideoplayer.models.MusicItem

interface SongLoaderCallback {
    fun onSongsLoaded(musicItemList: ArrayList<MusicItem>)
}
