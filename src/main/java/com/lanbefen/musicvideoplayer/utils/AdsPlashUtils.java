package com.lanbefen.musicvideoplayer.utils;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdsPlashUtils {
    /**
     * Assigned by AdsPlashUtils$1.onAdLoaded, which also attaches the content callback.
     */
    public InterstitialAd interstitialAd;
    public static AdsPlashUtils instance = null;
}
