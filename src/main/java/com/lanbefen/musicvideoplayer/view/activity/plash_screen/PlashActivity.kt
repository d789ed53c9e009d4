/*
 * Creates a fresh AdsPlashUtils and publishes it through AdsPlashUtils.instance, starts an
 * interstitial load that reports into it, and schedules openNext on the main looper after
 * SPLASH_MILLIS. The ad load and the timer run independently, and openNext reads the ad only once.
 * If the ad has arrived by then it is shown, the next screen is started and the splash finishes.
 */
package com.lanbefen.musicvideoplayer.view.activity.plash_screen

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.utils.AdsPlashUtils
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.activity.permission.ActivityPermission

/**
 * The launcher: shows the splash while the splash interstitial loads, then shows that ad if one
 * came and goes on to the permission screen. An artist shortcut (extras SHORTCUT_ARTIST_ID /
 * SHORTCUT_ARTIST_NAME) opens that artist's songs instead.
 */
class PlashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The static instance is replaced on every onCreate, so openNext reads this launch's utils
        // object.
        val adsPlashUtils = AdsPlashUtils().also { AdsPlashUtils.instance = it }
        InterstitialAd.load(
            this, getString(R.string.ads_interstitial_id), AdRequest.Builder().build(), AdsPlashUtils.LoadCallback(adsPlashUtils)
        )
        // The posted runnable is never removed, so openNext has to check for itself whether the
        // activity is already finishing.
        Handler(Looper.getMainLooper()).postDelayed({ openNext() }, SPLASH_MILLIS)
    }

    private fun openNext() {
        // The user may have left during the 1500 ms wait; in that case nothing is shown or
        // started.
        if (isFinishing) {
            return
        }
        // If no ad has loaded within the wait, this is null and the app goes on without an ad.
        AdsPlashUtils.instance?.interstitialAd?.show(this)
        val artistId = intent.getStringExtra("SHORTCUT_ARTIST_ID")
        if (artistId != null) {
            // The id extra must be a decimal number string, because toLong throws otherwise; the
            // name may be null, and both counts start at 0.
            val artist = ArtistItem(artistId.toLong(), intent.getStringExtra("SHORTCUT_ARTIST_NAME"), 0, 0)
            startActivity(Intent(this, ActivityListPreview::class.java).putExtra("data_artist", artist))
        } else {
            startActivity(Intent(this, ActivityPermission::class.java))
        }
        // Finishing removes the splash from the back stack.
        finish()
    }

    companion object {
        const val SPLASH_MILLIS = 1500L
    }
}
