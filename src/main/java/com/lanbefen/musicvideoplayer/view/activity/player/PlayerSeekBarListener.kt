/*
 * Forwards user seek-bar drags to the bound music service; progress set from code is ignored, and
 * nothing happens while no service is bound.
 */
package com.lanbefen.musicvideoplayer.view.activity.player

import android.widget.SeekBar

class PlayerSeekBarListener(private val activity : ActivityMusicPlayer) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if ( fromUser ) activity.musicService?.seekTo(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

}
