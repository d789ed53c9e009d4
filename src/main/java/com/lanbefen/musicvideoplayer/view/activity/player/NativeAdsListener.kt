/*
 * Shows or hides the player's native ad area by the load result, looking the views up through the
 * activity on each callback. A failed load hides the ad view and its hide button. A successful
 * load shows both and slides the ad in from the right over 1000 ms.
 */
package com.lanbefen.musicvideoplayer.view.activity.player

import android.view.View
import android.widget.ImageView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.lanbefen.customnativeads.TemplateView
import com.lanbefen.musicvideoplayer.R

class NativeAdsListener(private val activity : ActivityMusicPlayer) : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        activity.findViewById<TemplateView>(R.id.nativeAdsView).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.btnHideAds).visibility = View.GONE
    }

    override fun onAdLoaded() {
        activity.findViewById<ImageView>(R.id.btnHideAds).visibility = View.VISIBLE
        activity.findViewById<TemplateView>(R.id.nativeAdsView).apply {
            visibility = View.VISIBLE
            YoYo.with(Techniques.SlideInRight).apply {
                duration(1000)
                repeat(0)
                playOn(activity.findViewById<TemplateView>(R.id.nativeAdsView))
            }
        }
    }

}
