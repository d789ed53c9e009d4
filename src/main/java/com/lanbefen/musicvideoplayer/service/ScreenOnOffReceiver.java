/*
 * Turns the system screen-off and screen-on broadcasts into sticky ControlEvent posts on the
 * default EventBus, so a subscriber that registers after the broadcast still receives the latest
 * screen state; other actions post nothing.
 */
package com.lanbefen.musicvideoplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanbefen.musicvideoplayer.eventbus.ControlEvent;

import org.greenrobot.eventbus.EventBus;

public final class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent gives a null action, which equals() rejects. Both branches post the same
        // event class, so each sticky post replaces the previously held one.
        if (Intent.ACTION_SCREEN_OFF.equals(intent != null ? intent.getAction() : null)) {
            EventBus.getDefault().postSticky(new ControlEvent("youtubeAction.SCREEN_OFF"));
        } else if (Intent.ACTION_SCREEN_ON.equals(intent != null ? intent.getAction() : null)) {
            EventBus.getDefault().postSticky(new ControlEvent("youtubeAction.SCREEN_ON"));
        }
    }
}
