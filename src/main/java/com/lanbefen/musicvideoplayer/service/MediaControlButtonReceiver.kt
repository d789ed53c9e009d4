/*
 * Turns media button broadcasts into service start intents that carry a control action string.
 */
package com.lanbefen.musicvideoplayer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

/**
 * Headset and media keys: each key press is sent to MusicPlayerService as the matching control
 * action. Key releases and other keys are ignored.
 */
class MediaControlButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        // Only key-down is used, so one press gives one command rather than two.
        if (event.action != KeyEvent.ACTION_DOWN) return
        val action = when (event.keyCode) {
            // Play, pause, play-pause and the headset hook all map to the same toggle action.
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> "const.action_toggle_play_music"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "const.action_next_music"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "const.action_prive_music"
            KeyEvent.KEYCODE_MEDIA_STOP -> "const.action_stop"
            else -> return
        }
        // Only the action string is sent; the service is started with no extras.
        context.startService(Intent(context, MusicPlayerService::class.java).setAction(action))
    }
}
