/*
 * Self-rescheduling progress updater for MusicPlayerService: while the player exists and is
 * playing, it syncs the seek bar's range and position with the player and refreshes the position
 * and duration labels, then runs again after updateIntervalMs.
 */
package com.lanbefen.musicvideoplayer.service

import com.lanbefen.musicvideoplayer.utils.AppUtils

class ProgressSmallRunnable(private val service: MusicPlayerService) : Runnable {
    override fun run() {
        if (service.exoPlayer != null) {
            try {
                // The loop re-posts itself only from inside this branch, so once playback stops or
                // seekBar is null it ends and must be posted again to resume.
                if (service.isPlaying && service.seekBar != null) {
                    service.seekBar?.apply {
                        max = service.exoPlayer!!.duration.toInt()
                    }
                    // Re-posting before the progress and label updates keeps the loop alive even
                    // if one of those throws, since the exception is swallowed below.
                    service.seekBar?.postDelayed(this, service.updateIntervalMs)
                    service.seekBar?.apply {
                        progress = service.exoPlayer!!.currentPosition.toInt()
                    }
                    service.positionTextView?.apply {
                        text = service.exoPlayer?.let { AppUtils.formatTime(it.currentPosition) }
                    }
                    service.durationTextView?.apply {
                        text = service.exoPlayer?.let { AppUtils.formatTime(it.duration) }
                    }
                }
            } catch (_: Exception) {

            }
        }
    }
}
