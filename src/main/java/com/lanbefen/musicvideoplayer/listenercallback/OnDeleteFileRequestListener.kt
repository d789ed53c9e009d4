/*
 * Single callback that asks the listener to delete the file of the given song.
 */
package com.lanbefen.musicvideoplayer.listenercallback

import com.lanbefen.musicvideoplayer.models.MusicItem

interface OnDeleteFileRequestListener {
    fun onDeleteFileRequest(musicItem: MusicItem)
}
