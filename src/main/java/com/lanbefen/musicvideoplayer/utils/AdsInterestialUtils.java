/*
 * Lazily created single helper that loads a fresh interstitial on every showAd call and shows it
 * as soon as it loads. The listener's onFinished runs on one of three paths: after the ad is
 * dismissed, after a failed show, or after a failed load.
 */
package com.lanbefen.musicvideoplayer.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lanbefen.musicvideoplayer.R;

/**
 * Shows an interstitial before an action; the action runs once the ad is closed, or at once when
 * no ad could be loaded or shown.
 */
public class AdsInterestialUtils {
    private static AdsInterestialUtils instance;

    public interface AdmobListener {
        void onFinished();
    }

    /**
     * Created on first use and then reused; the instance holds no state of its own.
     */
    public static AdsInterestialUtils getInstance() {
        if (instance == null) {
            instance = new AdsInterestialUtils();
        }
        return instance;
    }

    public void showAd(Activity activity, AdmobListener listener) {
        // Nothing is cached between calls, so each action waits for a full ad load before it runs.
        InterstitialAd.load(activity, activity.getString(R.string.ads_interstitial_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The action waits until the user closes the ad.
                                listener.onFinished();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                listener.onFinished();
                            }
                        });
                        interstitialAd.show(activity);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        listener.onFinished();
                    }
                });
    }
}
