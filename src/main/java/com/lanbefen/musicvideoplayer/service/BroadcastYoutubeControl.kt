/*
 * Bridges YouTube player control broadcasts to the default EventBus by wrapping each recognised
 * action in a ControlEvent with the same string.
 */
package com.lanbefen.musicvideoplayer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanbefen.musicvideoplayer.eventbus.ControlEvent
import org.greenrobot.eventbus.EventBus

class BroadcastYoutubeControl : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Matching is exact and case-sensitive, so senders must use these literals as spelled; a
        // null or any other action returns without posting.
        val event = when (action) {
            "youtubeAction.NEXT" -> ControlEvent("youtubeAction.NEXT")
            "youtubeAction.TONGGLE_PLAY" -> ControlEvent("youtubeAction.TONGGLE_PLAY")
            "youtubeAction.PRIVE" -> ControlEvent("youtubeAction.PRIVE")
            "youtubeAction.STOP_SERVICE" -> ControlEvent("youtubeAction.STOP_SERVICE")
            else -> return
        }
        EventBus.getDefault().post(event)
    }
}
