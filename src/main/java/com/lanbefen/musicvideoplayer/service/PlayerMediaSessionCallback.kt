/*
 * Media session callback that reacts to play, pause, stop, skip and play-from-media-id only by
 * writing an error-level log line under the tag Event; no player state is changed here.
 */
package com.lanbefen.musicvideoplayer.service

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

class PlayerMediaSessionCallback : MediaSessionCompat.Callback(){
    override fun onPlay() {
        Log.e("Event", "onPlay")
    }

    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        Log.e("Event", "onPlayFromMediaId")
    }

    override fun onPause() {
        Log.e("Event", "onPause")
    }

    override fun onStop() {
        Log.e("Event", "onStop")
    }

    override fun onSkipToNext() {
        Log.e("Event", "onSkipToNext")
    }

    override fun onSkipToPrevious() {
        Log.e("Event", "onSkipToPrevious")
    }
}
