/*
 * Connect and disconnect notifications for the video service binding, with no payload.
 */
package com.lanbefen.musicvideoplayer.listenercallback


interface OnVideoServiceConnectionBinder {
    fun onVideoServiceConnected()
    fun onVideoServiceDisconnected()
}
