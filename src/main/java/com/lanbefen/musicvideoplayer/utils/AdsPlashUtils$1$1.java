package com.lanbefen.musicvideoplayer.utils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication;

/**
 * Only toggles the application-wide isSkipAdOnResume flag: c sets it, a clears it, b leaves it
 * unchanged.
 */
public class AdsPlashUtils$1$1 extends FullScreenContentCallback {

    public AdsPlashUtils$1$1(AdsPlashUtils$1 loadCallback) {
    }

    @Override
    public void b(AdError adError) {

    }

    @Override
    public void a() {
        BaseApplication.getInstance().isSkipAdOnResume = false;
    }

    @Override
    public void c() {
        BaseApplication.getInstance().isSkipAdOnResume = true;
    }
}
