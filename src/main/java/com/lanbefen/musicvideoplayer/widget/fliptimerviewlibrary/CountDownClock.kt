/*
 * Drives this TextView from one Android CountDownTimer that writes the time left every second.
 * Starting again cancels the old timer first. stopCountDown leaves the last text shown, while
 * resetCountDown also shows zero.
 */
package com.lanbefen.musicvideoplayer.widget.fliptimerviewlibrary

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * Sleep-timer clock: shows the time left as mm:ss, or h:mm:ss from one hour up, ticking every
 * second. It only displays; the services run the timers that act.
 */
class CountDownClock(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var timer: CountDownTimer? = null

    fun startCountDown(millis: Long) {
        // The old timer is cancelled so two timers never write the text at once.
        timer?.cancel()
        // The full time shows straight away, before the timer starts.
        show(millis)
        timer = object : CountDownTimer(millis, 1000L) {
            override fun onTick(millisUntilFinished: Long) = show(millisUntilFinished)
            override fun onFinish() = show(0L)
        }.start()
    }

    fun stopCountDown() {
        timer?.cancel()
        timer = null
    }

    fun resetCountDown() {
        stopCountDown()
        show(0L)
    }

    private fun show(millis: Long) {
        // Rounded up, so a fresh 5-minute timer shows 05:00 rather than 04:59.
        val seconds = (millis + 999) / 1000
        // 3725000 ms gives 3725 s, that is h 1, m 2 and s 5, shown as "1:02:05". 59500 ms rounds
        // up to 60 s and shows "01:00".
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        // Locale.US keeps the digits ASCII whatever the device's language.
        text = if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }
}
