/*
 * Lets the user pick a skip duration of 0, 30, 60 or 90, then scans the device's music and shows
 * how many songs were found. onCreate restores the saved choice into the radio group and starts a
 * small native ad load. The start button saves the choice, shows the scanning animation and runs
 * MusicAsyncLoader on a new thread. The loader's callback moves to the UI thread, posts a sticky
 * RefreshDataEvent and shows the success view 1.5 seconds later. scanCompleted decides what the
 * same button does next: first it scans, afterwards it shows an interstitial and closes the
 * screen.
 */
package com.lanbefen.musicvideoplayer.view.activity.scanmusic

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.lanbefen.customnativeads.TemplateSmallView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AdsInterestialUtils

import org.greenrobot.eventbus.EventBus

class ActivityScanMusic : BaseActivity() {

    /**
     * Only set inside onCreate, and a recreated activity starts with false again, so the ad load
     * runs once per activity instance.
     */
    var isAdsLoaded = false
    /**
     * Set on the UI thread once results are shown; from then on the start button closes the screen
     * instead of scanning again.
     */
    var scanCompleted = false
    lateinit var scanThread: Thread

    /*Service CallBacks*/
    override fun attachMusicService() {}

    override fun attachVideoService() {}

    override fun updateBottomPlayer() {}

    override fun onMusicServiceDisconnected() {}

    override fun onVideoServiceDisconnected() {}

    override fun onYoutubeServiceDisconnected() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scan_music_activity)
        applyThemeOverlay(
            findViewById<ImageView>(R.id.imgTheme),
            findViewById<View>(R.id.blackTspView)
        )
        if (!isAdsLoaded) {
            isAdsLoaded = true
            Thread { loadNativeAd() }.start()
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onNavigateBack() }
        val skipDuration: Int = preferenceUtils.getIntOrDefault("SKIP_DURATION", 0)
        // Only 0, 30, 60 and 90 map to a button; any other stored value leaves the group as the
        // layout defines it.
        when (skipDuration) {
            0 -> findViewById<RadioGroup>(R.id.groupCheckbox).check(R.id.rbd0)
            30 -> findViewById<RadioGroup>(R.id.groupCheckbox).check(R.id.rbd30)
            60 -> findViewById<RadioGroup>(R.id.groupCheckbox).check(R.id.rbd60)
            90 -> findViewById<RadioGroup>(R.id.groupCheckbox).check(R.id.rbd90)
        }
        findViewById<Button>(R.id.btnStartScan).setOnClickListener { onStartScanClick() }
    }

    /*LoadNativeAd*/
    private fun loadNativeAd() {
        loadNativeAdsSmall(findViewById<TemplateSmallView>(R.id.nativeAdsViewSmall))
    }

    /*Navigation Back*/
    private fun onNavigateBack() = onBackPressed()

    /*Start Scan Action*/
    private fun onStartScanClick() {
        if (!scanCompleted) {
            findViewById<Button>(R.id.btnStartScan).isEnabled = false
            findViewById<Button>(R.id.btnStartScan).text = getString(R.string.txt_scanning)
            findViewById<ConstraintLayout>(R.id.viewScanning).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.viewSuccess).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.congratView).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.scanning).playAnimation()
            findViewById<LottieAnimationView>(R.id.congratView).playAnimation()
            // With no button checked the id is -1, no branch matches and the stored duration stays
            // as it was.
            when (findViewById<RadioGroup>(R.id.groupCheckbox).checkedRadioButtonId) {
                R.id.rbd0 -> preferenceUtils.putInt("SKIP_DURATION", 0)
                R.id.rbd30 -> preferenceUtils.putInt("SKIP_DURATION", 30)
                R.id.rbd60 -> preferenceUtils.putInt("SKIP_DURATION", 60)
                R.id.rbd90 -> preferenceUtils.putInt("SKIP_DURATION", 90)
            }
            // The scan runs off the main thread because loadInBackground is called directly on the
            // thread that starts it.
            scanThread = Thread { runMusicScan() }
            scanThread.start()
        } else {
            // Reached once the button reads done; the activity finishes from the ad callback.
            AdsInterestialUtils.getInstance().showAd(this) { finishActivity() }
        }
    }

    /*Run Music Scanning Background Thread*/
    private fun runMusicScan() {
        val loader = MusicAsyncLoader(this, object : SongLoaderCallback {
            @SuppressLint("SetTextI18n")
            override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
                // This may run on the scan thread that called loadInBackground, so the view
                // changes are handed to the UI thread.
                scanThread.interrupt()
                runOnUiThread { postScanSuccess(musicItemList) }
            }

            private fun postScanSuccess(musicItemList: ArrayList<MusicItem>) {
                // Handler() binds to the looper of the calling thread, which is the main thread
                // here because of runOnUiThread; the 1500 ms delay keeps the scanning animation
                // visible before the result replaces it.
                Handler().postDelayed({
                    showScanSuccess(musicItemList)
                }, 1500)
                // Posted right away, before the delayed view change; because it is sticky,
                // subscribers that register later still receive it.
                EventBus.getDefault().postSticky(RefreshDataEvent(true))
            }

            private fun showScanSuccess(musicItemList: ArrayList<MusicItem>) {
                scanCompleted = true
                findViewById<LottieAnimationView>(R.id.scanning).cancelAnimation()
                findViewById<LottieAnimationView>(R.id.scanning).setFrame(0)
                findViewById<TextView>(R.id.tvScanCount).text =
                    "${musicItemList.size} ${getString(R.string.txt_scanned_songs)}"
                findViewById<ConstraintLayout>(R.id.viewScanning).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.viewSuccess).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.congratView).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.successAnim).playAnimation()
                findViewById<LottieAnimationView>(R.id.congratView).playAnimation()
                findViewById<Button>(R.id.btnStartScan).text = getString(R.string.txt_done)
                findViewById<Button>(R.id.btnStartScan).isEnabled = true
            }
        })
        loader.sortOrder = "title_key"
        loader.skipDurationSelection
        loader.loadInBackground()

    }

    /*Finish Activity*/
    private fun finishActivity() = finish()
}
