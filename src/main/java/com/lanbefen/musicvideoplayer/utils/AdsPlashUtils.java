package com.lanbefen.musicvideoplayer.utils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication;

public class AdsPlashUtils {
    /**
     * Assigned by LoadCallback.onAdLoaded, which also attaches the content callback.
     */
    public InterstitialAd interstitialAd;
    public static AdsPlashUtils instance = null;

    /**
     * Keeps the owning AdsPlashUtils so onAdLoaded can store the ad on it.
     */
    public static class LoadCallback extends InterstitialAdLoadCallback {
        public final AdsPlashUtils adsPlashUtils;

        public LoadCallback(AdsPlashUtils adsPlashUtils) {
            this.adsPlashUtils = adsPlashUtils;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            adsPlashUtils.interstitialAd = interstitialAd;
            // The callback is attached right after the ad is stored, so the flag changes follow this
            // stored ad.
            interstitialAd.setFullScreenContentCallback(new ContentCallback(this));
        }

        /**
         * Being empty, it leaves any previously stored ad in the field.
         */
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

        }
    }

    /**
     * Only toggles the application-wide skipAdOnResume flag: showing sets it, dismissal clears it, a
     * failed show leaves it unchanged.
     */
    public static class ContentCallback extends FullScreenContentCallback {

        public ContentCallback(LoadCallback loadCallback) {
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
}
