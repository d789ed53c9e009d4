/*
 * Drives VideoPlayerService and the screens built on it: a tapped row starting playback, loop
 * modes, notification broadcasts and the sleep timer, the player activity's controller, the
 * floating overlay window, the queue and option sheets, and the main screen's bottom bar. Playback
 * begins through the UI or through play(). Robolectric only records startService intents, so every
 * click that makes the app start the service must be followed by deliverStarts before the
 * service's state is read. All screens in a test share the one service created by the base class,
 * which is why assertions compare each PlayerView's player with service.player. Tests change the
 * loop mode in preferences between next and previous calls, and the service's choice follows the
 * new value.
 */
package com.lanbefen.musicvideoplayer.video

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityVideoPlayer
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.list.ListVideoFragment
import com.lanbefen.musicvideoplayer.widget.CustomPlayerController
import com.lanbefen.musicvideoplayer.widget.VideoBottomPlayerView
import com.lanbefen.musicvideoplayer.widget.fliptimerviewlibrary.CountDownClock
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** J14: the video service, its notification, the player screen and the floating window. */
@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest : VideoTestBase() {

    /** ExoPlayer cannot read these files: the service keeps wanting to play them and never reaches their end. */
    private fun videos(vararg names: String) = names.mapIndexed { i, name ->
        VideoItem(i + 1L, name, file("Movies", "$name.mp4", mp4(1000)).path, "<unknown>", 1000, 0, "0x0", 0)
    }

    /**
     * Starts the list at index 0. deliverStarts then passes on whatever start requests the service
     * made during that call.
     */
    private fun play(vararg names: String) {
        service.playVideoList(ArrayList(videos(*names)), 0)
        deliverStarts()
    }

    private fun playerScreen(intent: Intent? = null): ActivityVideoPlayer =
        launch(Robolectric.buildActivity(ActivityVideoPlayer::class.java, intent))

    /**
     * Every player-screen test works through this one CustomPlayerController view.
     */
    private fun ActivityVideoPlayer.controller() = findViewById<CustomPlayerController>(R.id.controller)

    @Test
    fun tappedVideoPlaysThenTheListAdvancesAndStopsAtItsEnd() {
        // WAV data under .mp4 names is something ExoPlayer can really play, so each 300 ms file
        // reaches its end and the queue advances.
        file("Movies", "a.mp4", wav(300))
        file("Movies", "b.mp4", wav(300))
        val played = mutableListOf<String?>()
        // EventBus finds @Subscribe methods on the object's class by reflection, so an anonymous
        // object is enough to record every NowPlayingEvent.
        val recorder = object {
            @Subscribe
            fun onNowPlaying(event: NowPlayingEvent) {
                played += event.videoItem?.title
            }
        }
        EventBus.getDefault().register(recorder)
        val fragment = host(ListVideoFragment())
        // The row is clicked only once the fragment holds the bound service as well as both rows.
        waitUntil("the videos are listed and the service bound") { titles(fragment).size == 2 && fragment.videoService != null }
        row(fragment, "a").performClick()
        assertEquals(ActivityVideoPlayer::class.java.name,
            shadowOf(fragment.requireActivity()).nextStartedActivity.component!!.className)
        // The row click asked for a service start; this runs it, so the service has a current
        // video.
        deliverStarts()
        assertEquals("a", service.getCurrentVideo()!!.title)
        assertTrue(service.isPlaying())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(service.notificationId)
        assertEquals("a", shadowOf(notification).contentTitle)
        // The playing notification carries four action buttons.
        assertEquals(4, notification.actions.size)
        // Each action's PendingIntent must be immutable and must address its intent to this app's
        // own package.
        assertTrue(notification.actions.all { shadowOf(it.actionIntent).run { isImmutable && savedIntent.`package` == app.packageName } })

        // loop mode 0: b follows a, and the end of the last video stops the service
        waitUntil("the list ends") { deliverStarts(); played.size == 3 }
        EventBus.getDefault().unregister(recorder)
        // The trailing null is the event sent when the last video ends and nothing follows.
        assertEquals(listOf("a", "b", null), played)
        assertTrue(service.videoQueue.isEmpty())
        // Once the list ends, the service has also left the foreground.
        assertFalse(service.isForeground)
    }

    @Test
    fun loopModesPickTheNextAndPreviousVideo() {
        play("a", "b", "c")
        val prefs = PreferenceUtils()
        // Mode 0: playPrevious on the first video stays at index 0 and shows the txt_first_video
        // toast.
        prefs.putInt("const.LOOP_MODE_VIDEO_OFFLINE", 0)
        service.playPrevious()
        assertEquals(0, service.currentIndex)
        assertEquals(app.getString(R.string.txt_first_video), ShadowToast.getTextOfLatestToast())
        // Mode 999 wraps around: previous from 0 goes to 2 (the last of three), and next from 2
        // goes back to 0.
        prefs.putInt("const.LOOP_MODE_VIDEO_OFFLINE", 999)
        service.playPrevious()
        assertEquals(2, service.currentIndex)
        service.playNext()
        assertEquals(0, service.currentIndex)
        // Mode 1 repeats the current video, so next from index 0 stays on "a".
        prefs.putInt("const.LOOP_MODE_VIDEO_OFFLINE", 1)
        service.playNext()
        assertEquals("a", service.getCurrentVideo()!!.title)
    }

    @Test
    fun notificationButtonsAndSleepTimerReachTheService() {
        play("a", "b")
        // The notification's next action reaches the service as a broadcast; after idle it has
        // moved from index 0 to 1.
        app.sendBroadcast(Intent("const.action_next_video"))
        idle()
        assertEquals(1, service.currentIndex)

        // Sleep timer of 2000 ms: at 1000 ms of looper time playback goes on, and by 2500 ms it
        // has stopped.
        service.onStartCommand(Intent("const.set_timmer").putExtra("const.set_timmer", 2000L), 0, 0)
        idle(1000)
        assertTrue(service.isPlaying())
        idle(1500)
        assertFalse(service.isPlaying())
        // a zero duration cancels a running timer: a clock attached later stays hidden
        service.onStartCommand(Intent("const.set_timmer").putExtra("const.set_timmer", 2000L), 0, 0)
        service.onStartCommand(Intent("const.set_timmer").putExtra("const.set_timmer", 0L), 0, 0)
        val clock = CountDownClock(app, null)
        service.setCountDownClock(clock)
        assertEquals(View.GONE, clock.visibility)

        // The stop action also arrives as a broadcast. deliverStarts passes on any start the stop
        // triggers, and afterwards the queue is empty.
        app.sendBroadcast(Intent("ACTION_STOP_SERVICE_VIDEO"))
        idle()
        deliverStarts()
        assertTrue(service.videoQueue.isEmpty())
    }

    @Test
    fun controllerTogglesPlaybackAndCyclesTheResizeMode() {
        play("a")
        val screen = playerScreen()
        val playerView = screen.findViewById<PlayerView>(R.id.exoPlayerVideoAct)
        // The activity's PlayerView shows the service's own player rather than a second one.
        assertSame(service.player, playerView.player)
        assertEquals("a", screen.controller().findViewById<TextView>(R.id.tvTitleVideo).text)

        // Play/pause works through a service start request, so deliverStarts must run before the
        // service reports paused. The controller's isPlaying flag then follows it.
        screen.controller().findViewById<View>(R.id.btnPlayPause).performClick()
        deliverStarts()
        assertFalse(service.isPlaying())
        assertFalse(screen.controller().isPlaying)

        // One click on the ratio button moves to RESIZE_MODE_FILL, stores it as
        // PreferenceUtils().videoRatio and relabels the button txt_resize_fill.
        screen.controller().findViewById<View>(R.id.btnRatio).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, PreferenceUtils().videoRatio)
        assertEquals(app.getString(R.string.txt_resize_fill), screen.controller().findViewById<TextView>(R.id.btnRatio).text)
    }

    @Test
    fun floatingWindowNeedsTheOverlayPermission() {
        play("a")
        // Without the overlay permission, the popup button only shows a dialog and the player
        // screen stays open.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = playerScreen()
        screen.controller().findViewById<View>(R.id.btnPopupVideo).performClick()
        assertNotNull(ShadowDialog.getLatestDialog())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun floatingWindowOpensDragsAndExpandsBackToThePlayer() {
        play("a")
        ShadowSettings.setCanDrawOverlays(true)
        val screen = playerScreen()
        screen.controller().findViewById<View>(R.id.btnPopupVideo).performClick()
        idle()
        // With the permission, the player activity finishes and the overlay takes over.
        assertTrue(screen.isFinishing)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        val overlay = service.playerView!!.rootView
        assertTrue(windows.views.contains(overlay))
        // The service's PlayerView has been moved into the overlay's container and keeps the same
        // player.
        assertSame(overlay.findViewById<View>(R.id.videoContainerRelativeLayout), service.playerView!!.parent)
        assertSame(service.player, service.playerView!!.player)

        // The drag starts at (20, 150) and moves to (70, 170). The window's x must grow by exactly
        // the 50 px moved.
        val x = (overlay.layoutParams as WindowManager.LayoutParams).x
        val now = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 150f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 70f, 170f, 0))
        assertEquals(x + 50, (overlay.layoutParams as WindowManager.LayoutParams).x)

        // Expand removes the overlay window and starts the player activity with OPEN_FROM_POPUP
        // set to true.
        overlay.findViewById<View>(R.id.expandButton).performClick()
        assertFalse(windows.views.contains(overlay))
        val expand = shadowOf(app).nextStartedActivity
        assertTrue(expand.getBooleanExtra("const.OPEN_FROM_POPUP", false))
        // The recorded expand intent is launched for real. The new screen must show the same
        // player, and playback must continue.
        val again = playerScreen(expand)
        assertSame(service.player, again.findViewById<PlayerView>(R.id.exoPlayerVideoAct).player)
        assertTrue(service.isPlaying())
    }

    @Test
    fun queueSheetJumpsAndOptionsSheetSetsTheLoopMode() {
        play("a", "b")
        val screen = playerScreen()
        // The now-playing button shows BottomSheetNowPlayingVideo. idle lets its transaction
        // commit so the tag lookup finds it.
        screen.controller().findViewById<View>(R.id.btnNowPlayingVideo).performClick()
        idle()
        val queue = screen.supportFragmentManager.findFragmentByTag("BottomSheetNowPlayingVideo")!!.requireView()
        // Tapping row "b" in the queue sheet jumps straight to it.
        row(queue.findViewById<RecyclerView>(R.id.rvNowPlayingVideo), "b").performClick()
        assertEquals("b", service.getCurrentVideo()!!.title)
        // the new video's play state closes the open sheets (their subscribers)
        idle()

        // The options sheet's play-mode dialog writes the checked radio button to preferences at
        // once: rb_all_loop becomes 999, the wrap-around mode.
        screen.controller().findViewById<View>(R.id.btnOptionsVideo).performClick()
        idle()
        val options = screen.supportFragmentManager.findFragmentByTag("BTSVideoPlayerOption")!!.requireView()
        options.findViewById<View>(R.id.btnPlayMode).performClick()
        ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.rb).check(R.id.rb_all_loop)
        assertEquals(999, PreferenceUtils().getInt("const.LOOP_MODE_VIDEO_OFFLINE"))
    }

    @Test
    fun bottomBarShowsThePlayingVideoAndControlsIt() {
        play("a")
        // MainActivity is launched after playback started, so its bottom bar must show the video
        // already playing.
        val main = launch(Robolectric.buildActivity(MainActivity::class.java))
        val bar = main.findViewById<VideoBottomPlayerView>(R.id.videoBottomPlayer)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("a", bar.findViewById<TextView>(R.id.tv_title).text)
        assertSame(service.player, bar.playerView.player)
        // The bar's button also pauses through a start request, so deliverStarts runs before the
        // service is checked.
        bar.findViewById<View>(R.id.btn_play_pause).performClick()
        deliverStarts()
        assertFalse(service.isPlaying())
    }
}
