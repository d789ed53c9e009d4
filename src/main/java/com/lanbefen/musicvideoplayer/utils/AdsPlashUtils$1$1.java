package com.lanbefen.musicvideoplayer.utils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication;

/**
 * Only toggles the application-wide skipAdOnResume flag: showing sets it, dismissal clears it, a
 * failed show leaves it unchanged.
 */
public class AdsPlashUtils$1$1 extends FullScreenContentCallback {

    public AdsPlashUtils$1$1(AdsPlashUtils$1 loadCallback) {
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {

    }

    @Override
    public void onAdDismissedFullScreenContent() {
        BaseApplication.getInstance().setSkipAdOnResume(false);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        BaseApplication.getInstance().setSkipAdOnResume(true);
    }
}
