/*
 * Counts down in one-second ticks and copies the remaining milliseconds into the service; on
 * finish it clears the service's timer, hides its clock and pauses playback.
 */
package com.lanbefen.musicvideoplayer.service

import android.os.CountDownTimer
import android.view.View

class SleepTimer(millisInFuture: Long, private val service: VideoPlayerService) :
    CountDownTimer(millisInFuture, 1000) {
    override fun onFinish() {
        service.apply {
            sleepTimer = null
            countDownClock?.visibility = View.GONE
            if (isPlaying()) togglePlayback()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        service.timeRemaining = millisUntilFinished
    }
}
