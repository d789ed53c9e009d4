/*
 * Listens for screen on and off broadcasts and posts a ShowLockScreenEvent on the default EventBus
 * when the screen turns off; screen-on is ignored.
 */
package com.lanbefen.musicvideoplayer.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanbefen.musicvideoplayer.eventbus.ShowLockScreenEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScreenActionReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action
        if (Intent.ACTION_SCREEN_ON == action) {
            // nothing to do when the screen turns on
        } else if (Intent.ACTION_SCREEN_OFF == action) {
            EventBus.getDefault().post(ShowLockScreenEvent())
        }
    }

    /**
     * This sticky main-thread subscription has an empty body, so receiving the event here has no
     * effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun eventScreen(event: ShowLockScreenEvent) {
    }
}
