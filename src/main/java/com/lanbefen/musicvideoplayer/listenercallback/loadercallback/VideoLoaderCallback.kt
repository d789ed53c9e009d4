/*
 * Delivers the videos a loader found, all at once as one list.
 */
package com.lanbefen.musicvideoplayer.listenercallback.loadercallback

import com.lanbefen.musicvideoplayer.models.VideoItem

interface VideoLoaderCallback {
    fun onVideoListLoaded(videoItems: ArrayList<VideoItem>)
}
