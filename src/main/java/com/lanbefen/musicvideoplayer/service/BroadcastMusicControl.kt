/*
 * Turns music notification broadcasts into ControlEvent posts on the default EventBus, where
 * subscribers carry out the command.
 */
package com.lanbefen.musicvideoplayer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanbefen.musicvideoplayer.eventbus.ControlEvent
import org.greenrobot.eventbus.EventBus

class BroadcastMusicControl : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Each known action becomes a ControlEvent carrying the same action string; any other
        // action, including a null one, returns without posting anything.
        val event = when (action) {
            "const.action_toggle_play_music" -> {
                ControlEvent("const.action_toggle_play_music")
            }
            "const.action_stop" -> ControlEvent("const.action_stop")
            "const.action_next_music" -> ControlEvent("const.action_next_music")
            "const.action_prive_music" -> ControlEvent("const.action_prive_music")
            else ->{
                return
            }
        }
        EventBus.getDefault().post(event)
    }
}
