/*
 * Click on a settings list row, reported only by the row's position.
 */
package com.lanbefen.musicvideoplayer.listenercallback


interface OnSettingClickListenerCallback {
    fun onItemClick(position: Int)
}
