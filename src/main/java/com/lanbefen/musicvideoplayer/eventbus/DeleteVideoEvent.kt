/*
 * Data class wrapping the VideoItem named by a video-deletion event.
 */
package com.lanbefen.musicvideoplayer.eventbus

import com.lanbefen.musicvideoplayer.models.VideoItem

data class DeleteVideoEvent(val video: VideoItem)
