/*
 * Connect and disconnect notifications for the music service binding, with no payload.
 */
package com.lanbefen.musicvideoplayer.listenercallback


interface OnMusicServiceConnectionBinder {
    fun onMusicServiceConnected()
    fun onMusicServiceDisconnected()
}
