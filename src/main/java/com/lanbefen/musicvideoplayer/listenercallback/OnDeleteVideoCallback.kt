/*
 * Reports a video delete request back to its screen, either as a finished removal or as a pending
 * system confirmation.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import com.lanbefen.musicvideoplayer.models.VideoItem

interface OnDeleteVideoCallback {
    /** The video left the list (a favourite removed, or the file deleted below API 30). */
    fun onVideoRemoved(videoItem: VideoItem)

    /** From API 30 the system asks the user before the file is deleted. */
    fun onRequestDelete(videoItem: VideoItem)
}
