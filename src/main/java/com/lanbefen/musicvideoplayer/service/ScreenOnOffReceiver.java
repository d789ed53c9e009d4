package com.lanbefen.musicvideoplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanbefen.musicvideoplayer.eventbus.ControlEvent;

import kotlin.text.StringsKt__IndentKt;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns the two screen broadcasts into ControlEvent objects handed to the default EventBus.
 */
public final class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent is null-checked before its action is read, so a null intent reaches the check
        // as a null action.
        if (StringsKt__IndentKt.e(intent != null ? intent.getAction() : null, "android.intent.action.SCREEN_OFF", false, 2)) {
            EventBus.getDefault().i(new ControlEvent("youtubeAction.SCREEN_OFF"));
        } else if (StringsKt__IndentKt.e(intent != null ? intent.getAction() : null, "android.intent.action.SCREEN_ON", false, 2)) {
            EventBus.getDefault().i(new ControlEvent("youtubeAction.SCREEN_ON"));
        }
    }
}
