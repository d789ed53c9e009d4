/*
 * Exercises the screens around playback: the now-playing queue, the sleep timer and the lock
 * screen. setUp opens the player with loop mode 1 and waits until song 0 plays. It then clears the
 * launched-activity record, so each test sees only the activities it causes itself. The tests act
 * through views, touch events, dialogs and broadcasts, then check the shared service's playlist
 * and index, or what the opened screens show.
 */
package com.lanbefen.musicvideoplayer.music

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.lockscreen.menu.LockScreenMenuListener
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.lock_screen.ActivityLookScreen
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.view.activity.player.NowPlayingMusicActivity
import com.lanbefen.musicvideoplayer.widget.TimePickerView
import com.lanbefen.musicvideoplayer.widget.fliptimerviewlibrary.CountDownClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class MusicScreensTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: MusicRig
    private lateinit var player: ActivityMusicPlayer

    @Before
    fun setUp() {
        rig = MusicRig(folder.root)
        PreferenceUtils().putInt("const.loop_mode", 1)
        player = rig.open(ActivityMusicPlayer::class.java)
        rig.service.playFromList(player, rig.songs, 0)
        rig.runUntil { rig.playing(0) }
        shadowOf(rig.app).clearNextStartedActivities()
    }

    @After
    fun tearDown() = rig.close()

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun queueReorderRemoveAndClear() {
        val queue = rig.open(NowPlayingMusicActivity::class.java)
        val list = queue.findViewById<RecyclerView>(R.id.rvNowPlaying)
        val first = list.getChildAt(0)
        val handle = first.findViewById<View>(R.id.btnDrag)
        // The horizontal centre of the drag handle, used for every touch.
        val x = handle.left + handle.width / 2f
        // The handle centre's offset within its row; adding a row's top turns it into list
        // coordinates.
        val grab = handle.top + handle.height / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, first.top + grab)
        // Moving to the third row's handle drags song id 1, which is playing, from the first place
        // to the last.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).top + grab)
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(2).top + grab)
        assertEquals(listOf(2L, 3L, 1L), rig.service.playlist.map { it.id })
        // The current index follows the playing song to its new place, 2.
        assertEquals(2, rig.service.currentIndex)
        rig.idle()
        // Deleting the first row removes id 2; the playing id 1 stays current, now at index 1.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        assertEquals(listOf(3L, 1L), rig.service.playlist.map { it.id })
        assertEquals(1L, rig.service.getCurrentItem()!!.id)
        rig.idle()
        val playingRow = list.findViewHolderForAdapterPosition(1)!!.itemView
        // The playing song's row hides its delete button.
        assertEquals(View.GONE, playingRow.findViewById<View>(R.id.btnDelete).visibility)
        queue.findViewById<View>(R.id.btnClearAll).performClick()
        // Clear all keeps only the playing song, at index 0.
        assertEquals(listOf(1L), rig.service.playlist.map { it.id })
        assertEquals(0, rig.service.currentIndex)
    }

    @Test
    fun theSleepTimerStopsPlayback() {
        // Pausing first keeps the three-song list unchanged while the clock runs 60.5 s, so the
        // size check shows the timer has not yet acted.
        player.findViewById<ImageButton>(R.id.btnPlayPause).performClick()
        player.findViewById<ImageButton>(R.id.btnSleepTimer).performClick()
        rig.idle()
        val picker = ShadowDialog.getLatestDialog().findViewById<TimePickerView>(R.id.timePicker)
        // Picks the second entry of the time picker in the dialog the button opened.
        picker.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        rig.idle(60_500)
        assertEquals(3, rig.service.playlist.size)
        val reopened = rig.open(ActivityMusicPlayer::class.java)
        assertEquals("04:00", reopened.findViewById<CountDownClock>(R.id.timerProgramCountdown).text.toString())
        // 60.5 s plus 240 s is 300.5 s. By then the timer is expected to have emptied the list,
        // released the player and finished the screen.
        rig.idle(240_000)
        assertTrue(rig.service.playlist.isEmpty())
        assertNull(rig.service.exoPlayer)
        assertTrue(reopened.isFinishing)
    }

    @Test
    fun theLockScreenOpensOnScreenOffWithTheSettingOn() {
        val screenOff = { rig.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); rig.idle() }
        screenOff()
        // With PREF_LOCK_SCREEN unset, screen off starts no activity.
        assertNull(shadowOf(rig.app).nextStartedActivity)
        PreferenceUtils().putBoolean("PREF_LOCK_SCREEN", true)
        screenOff()
        val started = shadowOf(rig.app).nextStartedActivity
        assertEquals(ActivityLookScreen::class.java.name, started.component?.className)
        val lock = rig.open(ActivityLookScreen::class.java, started)
        // The lock screen shows the current song's title.
        assertEquals("Song 0", lock.findViewById<TextView>(R.id.tvLockTitle).text.toString())
        // the item the popup of btnLockMenu offers, clicked through the listener the popup gets
        val menu = PopupMenu(lock, lock.findViewById(R.id.btnLockMenu)).apply { inflate(R.menu.menu_lock_screen) }.menu
        LockScreenMenuListener(lock).onMenuItemClick(menu.findItem(R.id.menuLockDisable))
        assertFalse(PreferenceUtils().getBoolean("PREF_LOCK_SCREEN"))
        // Disabling turns the preference off and closes the lock screen.
        assertTrue(lock.isFinishing)
    }
}
