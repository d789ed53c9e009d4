package com.lanbefen.musicvideoplayer.youtube

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.AdapterYTSearchVideo
import com.lanbefen.musicvideoplayer.baseadapter.FavoriteYoutubeRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.YTNowPlayingRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlayDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlaySqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityYoutubePlayer
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.feature.FeatureFragment
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** J17: a YouTube item plays in the service, with its related videos as the queue. */
@RunWith(RobolectricTestRunner::class)
class YoutubePlaybackTest : YoutubeTestBase() {
    /**
     * The item is built with its id as its title. A title that has changed shows the service has
     * replaced the item with the fetched stream info, and a non-empty playlist shows the related
     * videos have arrived too.
     */
    private fun play(id: String) {
        service.playItem(YoutubeItem(null, id, "https://www.youtube.com/watch?v=$id", id, 0L, null, null))
        waitUntil("the stream info of $id") { service.currentItem?.title != id && service.playlist.isNotEmpty() }
    }

    private fun queue() = service.playlist.map { it.videoId }

    /**
     * Reads the ids from the now-playing list's adapter, so no layout pass is needed.
     */
    private fun ActivityYoutubePlayer.nowPlaying() =
        (findViewById<RecyclerView>(R.id.rvNowPlaying).adapter as YTNowPlayingRcvAdapter).listVideo.map { it.videoId }

    /**
     * Robolectric only queues the started-service intent; idle then hands it to the service's
     * onStartCommand.
     */
    private fun next() = app.startService(Intent(app, YoutubePlayerService::class.java).setAction("youtubeAction.NEXT")).also { idle() }

    @Test
    fun aTappedSearchResultPlaysWithItsRelatedVideosAsTheQueue() {
        val screen = search(youtubeType = 2, page = 2)
        screen.submit("lofi")
        val list = screen.ytSearchResponseFragment.requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT)
        waitUntil("the results") { (list.adapter as AdapterYTSearchVideo).items.size == 3 }
        rows(list)[0].performClick()
        waitUntil("the stream info") { service.playlist.isNotEmpty() }

        // The tapped video, lofi001, is the one playing and is left out of its own queue, which
        // holds only its related videos in the order they were fetched.
        assertEquals(listOf("lofi002", "jazz001", "lofi003"), queue())
        // Playing the item also records it in the recently played database, with the title taken
        // from its stream info.
        val recent = YTRecentlyPlayDatabase(YTRecentlyPlaySqLiteHelperDatabase(app)).recentlyPlayed
        assertEquals(listOf("lofi001" to "Lofi Beats to Study"), recent.map { it.videoId to it.title })
        // readyPlayer has to run after playback starts, because it looks for the WebView inside
        // the player view the service created; the video is loaded from 0.0 seconds.
        assertEquals("javascript:loadVideo('lofi001', 0.0)", lastCommand(readyPlayer()))
        // Starting playback also opened the player screen.
        assertEquals(ActivityYoutubePlayer::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // These are the channel and notification ids the service posts its playback notification
        // under; the title shown is the fetched one, not the id.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("const.service.YoutubePlayerService").importance)
        assertEquals("Lofi Beats to Study", shadowOf(notifications).getNotification(689966).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun nextAndPreviousOnThePlayerScreenMoveThroughTheRelatedVideos() {
        play("lofi001")
        val page = readyPlayer()
        val player = launch(ActivityYoutubePlayer::class.java)
        assertEquals(listOf("lofi002", "jazz001", "lofi003"), player.nowPlaying())

        // Next loads the first queued video, lofi002. The queue is then replaced by that video's
        // related videos, again without the video itself, which is why the second check has to
        // wait.
        player.findViewById<View>(R.id.btnNext).performClick()
        idle()
        assertEquals("javascript:loadVideo('lofi002', 0.0)", lastCommand(page))
        waitUntil("the next video's related videos") { player.nowPlaying() == listOf("lofi001", "lofi003") }
        assertEquals("Lofi Rain Sounds", player.findViewById<TextView>(R.id.tvTitle).text.toString())

        // Previous returns to the video played before, lofi001, and the title follows once its
        // info arrives.
        player.findViewById<View>(R.id.btnPrive).performClick()
        idle()
        assertEquals("javascript:loadVideo('lofi001', 0.0)", lastCommand(page))
        waitUntil("the first video again") { player.findViewById<TextView>(R.id.tvTitle).text == "Lofi Beats to Study" }
    }

    @Test
    fun previousStopsAtTheFirstVideoAndNextFollowsLoopAndShuffle() {
        play("lofi001")
        val page = readyPlayer()
        // No video was played before the first one, so previous only shows a toast and the page
        // keeps the current video.
        app.startService(Intent(app, YoutubePlayerService::class.java).setAction("youtubeAction.PRIVE"))
        idle()
        assertEquals(app.getString(R.string.txt_first_video), ShadowToast.getTextOfLatestToast())
        assertEquals("javascript:loadVideo('lofi001', 0.0)", lastCommand(page))

        // With loop mode 1, next replays the current video instead of moving on.
        PreferenceUtils().putInt("LOOP_MODE_YOUTUBE", 1)
        next()
        assertEquals("lofi001", service.currentItem?.videoId)

        PreferenceUtils().putBoolean("SHUFFLE_MODE_YOUTUBE", true)
        // The queue is read before next because next can swap in the new video's related videos;
        // the check is that shuffle picked from the queue as it was.
        val related = queue()
        next()
        assertTrue(service.currentItem?.videoId in related)
    }

    @Test
    fun playInTheForegroundPauseOnScreenOffAndTheNotificationsCloseReachTheService() {
        play("lofi001")
        val page = readyPlayer()
        val player = launch(ActivityYoutubePlayer::class.java)
        // Without a floating window it plays only while the app is in the foreground, as
        // ProcessLifecycleOwner reports it on a device (Robolectric's shared statics make that unreliable).
        BaseApplication.instance!!.isForeground = false
        // In the background a tap starts nothing: the last command is still the initial loadVideo.
        player.findViewById<View>(R.id.btnPlayPause).performClick()
        idle()
        assertEquals("javascript:loadVideo('lofi001', 0.0)", lastCommand(page))
        BaseApplication.instance!!.isForeground = true
        player.findViewById<View>(R.id.btnPlayPause).performClick()
        idle()
        // Back in the foreground, the same button sends playVideo.
        assertEquals("javascript:playVideo()", lastCommand(page))

        (shadowOf(page).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendStateChange("PLAYING")
        idle()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals("javascript:pauseVideo()", lastCommand(page))

        val notifications = app.getSystemService(NotificationManager::class.java)
        // single() fails the test unless the notification has exactly one action; sending that
        // action closes the player.
        shadowOf(notifications).getNotification(689966).actions.single().actionIntent.send()
        idle()
        // The extra 600 ms of looper time lets work that the close posts with a delay run before
        // the checks.
        idle(600)
        // The close finishes the player screen, empties the queue and cancels the notification.
        assertTrue(player.isFinishing)
        assertEquals(emptyList<String>(), queue())
        assertNull(shadowOf(notifications).getNotification(689966))
        // previous with no history left after the close changes nothing
        app.startService(Intent(app, YoutubePlayerService::class.java).setAction("youtubeAction.PRIVE"))
        idle()
        assertEquals(emptyList<String>(), queue())
    }

    @Test
    fun openingAPausedVideoInTheYoutubeAppLeavesItPaused() {
        play("lofi001")
        val page = readyPlayer()
        (shadowOf(page).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendStateChange("PAUSED")
        idle()
        val player = launch(ActivityYoutubePlayer::class.java)
        // in the foreground a toggle would resume it
        BaseApplication.instance!!.isForeground = true
        // The tap opens a confirmation dialog, and its positive button hands the video's watch URL
        // to another activity.
        player.findViewById<View>(R.id.imgDevelopYT).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The last command is still the first loadVideo. Leaving for the YouTube app therefore
        // sent no play or pause, even though the app was in the foreground.
        assertEquals("javascript:loadVideo('lofi001', 0.0)", lastCommand(page))
        assertEquals("http://www.youtube.com/watch?v=lofi001", shadowOf(player).nextStartedActivity.dataString)
    }

    @Test
    fun aFavoriteToggledOnThePlayerScreenIsListedOnHome() {
        play("lofi001")
        // A bare activity hosts the home fragment, so its favorites list can be read while the
        // player screen is open.
        val home = launch(AppCompatActivity::class.java)
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, FeatureFragment()).commitNow()
        val player = launch(ActivityYoutubePlayer::class.java)
        fun favoritesOnHome() = (home.findViewById<RecyclerView>(R.id.rvFavoriteYoutube).adapter as FavoriteYoutubeRcvAdapter)
            .listVideo.filter { it.dbId != -1 }.map { it.videoId to it.title }

        // Each tap flips the service's favorite flag, and the home list follows it without being
        // reopened.
        player.findViewById<View>(R.id.btnFavorite).performClick()
        idle()
        assertTrue(service.isFavorite)
        assertEquals(listOf("lofi001" to "Lofi Beats to Study"), favoritesOnHome())

        player.findViewById<View>(R.id.btnFavorite).performClick()
        idle()
        assertFalse(service.isFavorite)
        assertEquals(emptyList<Pair<String, String>>(), favoritesOnHome())
    }

    @Test
    fun withYoutubeType3TheVideoPlaysInAFloatingWindow() {
        app.getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE).edit().putInt("youtube_type", 3).commit()
        play("lofi001")
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        // Finds the floating window among all the views the window manager holds, by the marker
        // container inside it; single() fails if there is none or more than one.
        val window = windows.views.single { it.findViewById<View>(R.id.markerContainer) != null }
        assertEquals(service.youTubePlayerView, window.findViewById<android.view.ViewGroup>(R.id.markerContainer).getChildAt(0))
        // The width is divided before it is multiplied: a 480-pixel display gives 480 / 3 * 2 =
        // 320, and a 481-pixel display gives 320 too.
        assertEquals(app.resources.displayMetrics.widthPixels / 3 * 2, window.layoutParams.width)
    }
}
