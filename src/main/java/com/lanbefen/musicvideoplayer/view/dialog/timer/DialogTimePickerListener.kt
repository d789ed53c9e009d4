/*
 * Turns a time picked in the timer dialog into a timer request for the music or video player
 * service. It shows a success toast with the picked time, starts the chosen service with the
 * duration, and closes the dialog. Cancelling only closes the dialog.
 */
package com.lanbefen.musicvideoplayer.view.dialog.timer

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.widget.TimePickerView

import es.dmoral.toasty.Toasty

class DialogTimePickerListener(val serviceType : Int, val context: Context, val dialog: Dialog) : TimePickerView.OnTimePickerListener {
    override fun onTimePicked(time: String, duration: Long) {
        // serviceType 0 targets MusicPlayerService and 1 targets VideoPlayerService. Any other
        // value gives a null intent, so no toast is shown and no action or extra is set.
        val intent = when (serviceType) {
            0 -> {
                Toasty.success(context, "${context.getString(R.string.txt_music_stop_in)}\n$time", Toast.LENGTH_LONG).show()
                Intent(context, MusicPlayerService::class.java)
            }
            1 -> {
                Toasty.success(context, "${context.getString(R.string.txt_video_has_stop)}\n$time", Toast.LENGTH_LONG).show()
                Intent(context, VideoPlayerService::class.java)
            }
            else -> {
                null
            }
        }

        // The same string serves as the intent action and as the extra key that carries duration.
        intent?.action = "const.set_timmer"
        intent?.putExtra("const.set_timmer", duration)
        context.startService(intent)
        dialog.dismiss()
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
