/*
 * Callback pairs for three services, music, video and Youtube, each reporting when its connection
 * is made and when it is lost.
 */
package com.lanbefen.musicvideoplayer.listenercallback


interface OnBindAllServiceConnectionActivity {
    fun onMusicServiceConnected()
    fun onMusicServiceDisconnected()
    fun onVideoServiceConnected()
    fun onVideoServiceDisconnected()
    fun onYoutubeServiceConnected()
    fun onYoutubeServiceDisconnected()
}
