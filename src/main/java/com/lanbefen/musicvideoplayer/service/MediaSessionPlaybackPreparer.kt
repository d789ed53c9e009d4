/*
 * Playback preparer for MediaSessionConnector whose prepare callbacks only write an error-level
 * log line tagged PlaybackPreparer, and which acknowledges custom commands without acting on them.
 */
package com.lanbefen.musicvideoplayer.service

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

class MediaSessionPlaybackPreparer : MediaSessionConnector.PlaybackPreparer{
    /**
     * Returning 0 advertises no prepare actions, so the session's playback state offers none of
     * the prepare variants to controllers.
     */
    override fun getSupportedPrepareActions(): Long {
        return 0
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        Log.e("PlaybackPreparer", "onPrepareFromMediaId")
    }

    override fun onPrepare(playWhenReady: Boolean) {
        Log.e("PlaybackPreparer", "onPrepare")
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        Log.e("PlaybackPreparer", "onPrepareFromSearch")
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        Log.e("PlaybackPreparer", "onPrepareFromUri")
    }

    override fun onCommand(
        player: Player,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean {
        Log.e("PlaybackPreparer", "onCommand")
        // Returning true reports every custom command as handled by this receiver, whatever the
        // command string.
        return true
    }

}
