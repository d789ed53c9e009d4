/*
 * Data class wrapping the MusicItem named by a song-deletion event.
 */
package com.lanbefen.musicvideoplayer.eventbus

import com.lanbefen.musicvideoplayer.models.MusicItem

data class DeleteSongEvent(var musicItem: MusicItem)
