/*
 * Search loader results: the matching songs, or a separate signal when the query was empty.
 */
package com.lanbefen.musicvideoplayer.listenercallback.loadercallback

import com.lanbefen.musicvideoplayer.models.MusicItem

interface SearchLoaderCallback {
    fun onSearchResultsLoaded(musicItemList: ArrayList<MusicItem>)
    fun onSearchQueryEmpty()
}
