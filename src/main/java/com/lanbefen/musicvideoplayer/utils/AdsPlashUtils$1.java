package com.lanbefen.musicvideoplayer.utils;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps the owning AdsPlashUtils so onAdLoaded can store the ad on it.
 */
public class AdsPlashUtils$1 extends InterstitialAdLoadCallback {
    public final AdsPlashUtils adsPlashUtils;

    public AdsPlashUtils$1(AdsPlashUtils adsPlashUtils) {
        this.adsPlashUtils = adsPlashUtils;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        adsPlashUtils.interstitialAd = interstitialAd;
        // The callback is attached right after the ad is stored, so the flag changes follow this
        // stored ad.
        interstitialAd.setFullScreenContentCallback(new AdsPlashUtils$1$1(this));
    }

    /**
     * Being empty, it leaves any previously stored ad in the field.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

    }
}
