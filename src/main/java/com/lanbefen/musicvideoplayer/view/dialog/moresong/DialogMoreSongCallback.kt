/*
 * The host implements every action as a method with no arguments, so it must already know which
 * song the sheet is showing.
 */
package com.lanbefen.musicvideoplayer.view.dialog.moresong

/**
 * What the song sheet (BottomSheetMoreSong) asks its host to do for the song it shows.
 */
interface DialogMoreSongCallback {
    fun onPlayNext()

    /** Only offered when the sheet is opened from a playlist. */
    fun onDeleteFromPlaylist()
    fun onShare()
    fun onShowDetail()
    fun onSetRingtone()
    fun onAddToPlaylist()

    /** The file is gone (deleted below API 30, or missing). */
    fun onDeleted()
}
