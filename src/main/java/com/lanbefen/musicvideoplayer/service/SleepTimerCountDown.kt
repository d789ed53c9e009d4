/*
 * Sleep timer for MusicPlayerService that ticks every second: each tick stores the remaining
 * milliseconds in savedPosition, and on finish it clears the service's timer, hides the countdown
 * clock and pauses playback.
 */
package com.lanbefen.musicvideoplayer.service

import android.os.CountDownTimer
import android.view.View

class SleepTimerCountDown(millisInFuture: Long, private val service: MusicPlayerService) :
    CountDownTimer(millisInFuture, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        service.savedPosition = millisUntilFinished
    }

    override fun onFinish() {
        service.sleepTimer = null
        service.countDownClock?.visibility = View.GONE
        // Pausing goes through togglePlayPause, so the isPlaying guard keeps it from starting
        // playback instead.
        if (service.isPlaying) {
            service.togglePlayPause()
        }
    }
}
