/*
 * Bridges video control broadcasts to the default EventBus by wrapping each recognised action in a
 * ControlEvent that holds the same string.
 */
package com.lanbefen.musicvideoplayer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanbefen.musicvideoplayer.eventbus.ControlEvent
import org.greenrobot.eventbus.EventBus

class BroadcastVideoControl : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A null or unknown action falls to else and returns, so nothing is posted; senders must
        // use these exact strings, including ACTION_STOP_SERVICE_VIDEO, which lacks the const.
        // prefix.
        val event = when (action) {
            "const.action_toggle_play_video" -> ControlEvent("const.action_toggle_play_video")
            "const.action_next_video" -> ControlEvent("const.action_next_video")
            "const.action_prive_video" -> ControlEvent("const.action_prive_video")
            "ACTION_STOP_SERVICE_VIDEO" -> ControlEvent("ACTION_STOP_SERVICE_VIDEO")
            else -> return
        }
        EventBus.getDefault().post(event)
    }
}
