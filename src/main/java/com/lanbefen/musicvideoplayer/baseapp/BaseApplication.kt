/*
 * Sets up process-wide state when the app starts. It initializes the Mobile Ads SDK, the
 * favorite-playlist and equalizer databases with their default rows, the NewPipe extractor and
 * toast styling. It also builds a background bitmap from a saved theme image or from a blurred
 * default drawable. The class observes both the process lifecycle and each activity's lifecycle:
 * onActivityStarted records the last started activity, and the process ON_RESUME event hands that
 * activity to AppOpenAdManager, which shows a cached app open ad or starts loading one. Going to
 * the background clears isForeground and sends YoutubePlayerService an action intent; other code
 * reaches the shared databases and flags through the static instance.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.pipeutils.DownloaderImpl
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerDaoDatabase
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.view.activity.plash_screen.PlashActivity

import es.dmoral.toasty.Toasty

import java.util.Date

import okhttp3.OkHttpClient

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

class BaseApplication : Application(), LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Created in onCreate after the activity callbacks are registered; onActivityStarted can still
     * read it because activities start only after Application.onCreate returns.
     */
    lateinit var appOpenAdManager: AppOpenAdManager
    /**
     * Last activity started while no ad was showing; onAppResume uses it as the activity the ad is
     * shown over.
     */
    private var currentActivity: Activity? = null
    /**
     * True between the process ON_START and ON_STOP events.
     */
    var isForeground = false
    lateinit var equalizerHelper: EqualizerHelperDatabase
    lateinit var equalizerDao: EqualizerDaoDatabase
    lateinit var mSqliteHelper: FavoriteSqliteHelperDatabase
    lateinit var favoriteDao: FavoriteMusicDatabase
    var isLoaded = false
    /**
     * Set only by loadBackgroundBitmap; stays null if a saved theme image file cannot be decoded.
     */
    var backgroundBitmap: Bitmap? = null
        private set
    /**
     * When true, onAppResume shows no app open ad; onCreate resets it to false on each process
     * start.
     */
    var skipAdOnResume = false

    override fun onCreate() {
        super.onCreate()
        skipAdOnResume = false
        loadBackgroundBitmap()
        // Assigned here so that getInstance works for all code that runs later.
        instance = this
        // Delivers the process-wide ON_START, ON_RESUME and ON_STOP events to the annotated
        // methods below.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        val onInitializationCompleteListener =
            OnInitializationCompleteListener { setAppMuted(it) }

        // Initialize the Mobile Ads SDK; the app is muted once initialization completes.
        MobileAds.initialize(this, onInitializationCompleteListener)
        registerActivityLifecycleCallbacks(this)
        appOpenAdManager = AppOpenAdManager()
        equalizerHelper = EqualizerHelperDatabase(this)
        equalizerDao = EqualizerDaoDatabase(equalizerHelper)
        mSqliteHelper = FavoriteSqliteHelperDatabase(this)
        favoriteDao = FavoriteMusicDatabase(this, mSqliteHelper)
        // These four calls and the preset inserts below run on every process start, so the same
        // names are passed on every launch.
        favoriteDao.addPlaylist("DEFAULT_FAVORITE")
        favoriteDao.addPlaylist("TABLE_RECENT_ADDED")
        favoriteDao.addPlaylist("TABLE_LAST_PLAYING")
        favoriteDao.addPlaylist("TABLE_MOST_PLAYING")
        // Each preset takes a name and five integer values; Normal uses 300, 0, 0, 0, 300, and
        // Flat further down uses all zeros.
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_normal),
                300,
                0,
                0,
                0,
                300
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_classical),
                500,
                300,
                -200,
                400,
                400
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_dance),
                600,
                0,
                200,
                -200,
                100
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_flat),
                0,
                0,
                0,
                0,
                0
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_folk),
                200,
                0,
                0,
                200,
                -100
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_heavy_metal),
                400,
                100,
                900,
                300,
                0
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_hiphop),
                500,
                300,
                0,
                100,
                300
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_jazz),
                400,
                200,
                -200,
                200,
                500
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_pop),
                -100,
                200,
                500,
                100,
                -200
            )
        )
        equalizerDao.insertPreset(
            PresetEqualizerItem(
                getString(R.string.txt_effect_rock),
                500,
                300,
                -100,
                300,
                500
            )
        )
        // Custom uses a literal name rather than a string resource, so unlike the presets above it
        // is not translated.
        equalizerDao.insertPreset(PresetEqualizerItem("Custom", 0, 0, 0, 0, 0))
        Util.getUserAgent(this, "ExoPlayerDemo")
        // The downloader is also stored in DownloaderImpl.instance, so other code reaches the same
        // one that NewPipe uses.
        val downloader = DownloaderImpl(OkHttpClient.Builder()).also { DownloaderImpl.instance = it }
        // The country code here is "vi", which is not empty, so the branch below builds
        // ContentCountry("vi") rather than using the default.
        val localization = Localization("Vi", "vi")
        // ContentCountry.DEFAULT is used when the localization has no country code; otherwise a
        // country is built from it.
        val preferredContentCountry =
            if (localization.countryCode.isEmpty()) {
                ContentCountry.DEFAULT
            } else {
                ContentCountry(localization.countryCode)
            }
        NewPipe.init(downloader, localization, preferredContentCountry)

        // Toasts replace each other instead of queueing, and keep the light style.
        Toasty.Config.getInstance().allowQueue(false).supportDarkTheme(false).apply()
    }

    /**
     * Picks the background image: a saved theme image path is decoded as is, otherwise the bundled
     * theme_default drawable is turned into a bitmap and blurred. BitmapFactory.decodeFile returns
     * null for an unreadable file, which leaves backgroundBitmap null.
     */
    fun loadBackgroundBitmap() {
        var bitmap: Bitmap?
        if (AppUtils.getThemeImagePath(this) != null) {
            bitmap = BitmapFactory.decodeFile(AppUtils.getThemeImagePath(this))
            backgroundBitmap = bitmap
        } else {
            val drawable: Drawable = resources.getDrawable(R.drawable.theme_default)
            // A BitmapDrawable already holds a bitmap; any other drawable is drawn at its
            // intrinsic size onto a new ARGB_8888 bitmap.
            bitmap = if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                val drawnBitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(drawnBitmap)
                // The bounds match the canvas so that the drawable fills the whole new bitmap.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
                drawable.draw(canvas)
                drawnBitmap
            }
            // Only the default image goes through AppUtils.blurBitmap; a theme image from the path
            // is used without blurring.
            backgroundBitmap = bitmap?.let { AppUtils.blurBitmap(it, 100, false) }
        }
    }

    /**
     * Called when the ad flow finishes, after the ad is dismissed or fails to show.
     */
    interface OnShowAdCompleteListener {
        fun onAdComplete()
    }

    /**
     * Holds at most one loaded app open ad, plus flags that stop duplicate loads and overlapping
     * shows. loadAd fills ad and loadTime. showAdIfAvailable uses the ad and, once it is dismissed
     * or fails to show, clears it and starts the next load.
     */
    inner class AppOpenAdManager {
        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.  */
        var loadTime: Long = 0
        var ad: AppOpenAd? = null
        /**
         * True only for a loaded ad younger than four hours. Example: an ad loaded at 10:00 and
         * checked at 13:30 gives 12,600,000 ms, below 4 × 3,600,000 = 14,400,000, so true; at
         * 14:00 the two are equal, so false.
         */
        val isAdAvailable: Boolean
            get() {
                return ad != null && wasLoadTimeLessThanNHoursAgo(4)
            }


        /** Flag that keeps track of whether an ad is loading to prevent duplicate requests.  */
        var isLoadingAd = false

        /** Flag that keeps track of whether an ad is currently being shown.  */
        var isShowingAd = false


        /**
         * Utility method that checks how much time has passed since ad was loaded.
         *
         * @param numHours the number of hours that is the time threshold for considering an ad expired.
         * @return whether or not an ad has been loaded for less than that number of hours.
         */
        fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
            // loadTime starts at 0, so before any load the difference is the full epoch time and
            // the check fails.
            val dateDifference = Date().time - loadTime
            val numMilliSecondsPerHour: Long = 3600000
            return dateDifference < numMilliSecondsPerHour * numHours
        }

        /** Request an ad.  */
        fun loadAd(context: Context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable) {
                return
            }
            // Set before the asynchronous request so that further calls return early until one of
            // the callbacks clears it.
            isLoadingAd = true
            val request = AdRequest.Builder().build()
            // Uses the ad unit id from the string resource ads_open_app and requests a portrait
            // ad.
            AppOpenAd.load(
                context, getString(R.string.ads_open_app), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Called when an app open ad has loaded.
                        this@AppOpenAdManager.ad = ad
                        isLoadingAd = false
                        // Starts the four-hour freshness window that isAdAvailable checks.
                        loadTime = Date().time
                    }

                    // Only clears the loading flag, so the next loadAd call can try again.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Called when an app open ad has failed to load.
                        isLoadingAd = false
                    }
                }
            )
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        fun showAdIfAvailable(
            activity: Activity,
            onShowAdCompleteListener: OnShowAdCompleteListener
        ) { // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                return
            }

            // If the app open ad is not available yet, load the ad.
            if (!isAdAvailable) {
                // A missing or expired ad starts a load and returns without calling the listener,
                // so onAdComplete does not fire on every call.
                loadAd(activity)
                return
            }
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    // Dismissal and show failure do the same cleanup: drop the used ad, clear the
                    // showing flag, notify the listener and preload the next ad.
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        ad = null
                        isShowingAd = false
                        onShowAdCompleteListener.onAdComplete()
                        loadAd(activity)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        ad = null
                        isShowingAd = false
                        onShowAdCompleteListener.onAdComplete()
                        loadAd(activity)
                    }

                    override fun onAdShowedFullScreenContent() {
                    }
                }
            // ad is non-null here because isAdAvailable was checked just above.
            ad!!.setFullScreenContentCallback(fullScreenContentCallback)
            // Set before show so that repeat calls return early and onActivityStarted does not
            // replace currentActivity while the ad is up.
            isShowingAd = true
            ad!!.show(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // Track the current activity only while no app open ad is showing.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isForeground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Any exception thrown by startService is swallowed, so the foreground flag is still
        // cleared.
        isForeground = false
        try {
            val playerService = Intent(this, YoutubePlayerService::class.java)
            playerService.action = "ACTION_OPEN_YOUTUBE_WINDOWN_MANAGER"
            startService(playerService)
        } catch (e: Exception) {
        }
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground.  */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onAppResume() {
        // Show the ad (if available) when the app moves to foreground.
        if (currentActivity is PlashActivity || skipAdOnResume) {
            // No ad when the current activity is PlashActivity or when skipAdOnResume is set.
            return
        }
        // If no activity has started yet, there is nothing to show the ad over.
        val activity = currentActivity ?: return
        // The completion listener does nothing; the manager itself preloads the next ad.
        appOpenAdManager.showAdIfAvailable(activity, object : OnShowAdCompleteListener {
            override fun onAdComplete() {
            }
        })
    }

    companion object {
        @JvmField
        var instance: BaseApplication? = null

        /**
         * Throws a cast exception if called before onCreate sets instance, because null cannot be
         * cast to the non-null type.
         */
        @JvmStatic
        fun getInstance(): BaseApplication = instance as BaseApplication

        /**
         * Mutes ad audio for the whole app, whatever the initialization status reports.
         */
        private fun setAppMuted(initializationStatus: InitializationStatus) {
            MobileAds.setAppMuted(true)
        }
    }
}
