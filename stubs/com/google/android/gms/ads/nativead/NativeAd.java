// Stand-in for Google Mobile Ads' NativeAd (play-services-ads is not served); none is ever loaded.
package com.google.android.gms.ads.nativead;

/**
 * Unlike the SDK's NativeAd, this declares no content getters such as getHeadline, and no destroy.
 */
public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
