/*
 * Drives MusicPlayerService through the paths a user or the system takes: starting a list,
 * notification and headset broadcasts, player buttons, service actions, audio focus changes,
 * EventBus deletions and destruction. Each test builds a MusicRig and starts playback through
 * playFromList from an opened player screen. It then waits with runUntil until the service reports
 * a given state. Loop mode is set through PreferenceUtils before the action it should affect,
 * because the service reads it when a song ends or a next or previous is asked for. The rig's
 * three songs are 0.5 s long, so moving the clock a little over that ends a song.
 */
package com.lanbefen.musicvideoplayer.music

import android.content.Intent
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.SeekBar
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import org.greenrobot.eventbus.EventBus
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class MusicPlaybackTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: MusicRig
    /**
     * Written values go straight to the app's preferences, which the service reads while the test
     * runs.
     */
    private val prefs = PreferenceUtils()

    @Before
    fun setUp() {
        rig = MusicRig(folder.root)
    }

    @After
    fun tearDown() = rig.close()

    private fun start(index: Int, songs: ArrayList<MusicItem> = rig.songs) =
        rig.service.playFromList(rig.open(ActivityMusicPlayer::class.java), songs, index)

    private fun send(action: String) {
        // Targets the service class explicitly; idle then passes the intent to the service through
        // MusicRig.deliver, as the system would.
        rig.app.startService(Intent(rig.app, rig.service.javaClass).setAction(action))
        rig.idle()
    }

    /**
     * Builds a queue entry whose file is never written, with id `id + 1` from MusicRig.song.
     */
    private fun missing(id: Int) = rig.song(id, folder.root.resolve("gone$id.wav").path)

    @Test
    fun aListPlaysAndAdvancesToTheNextFile() {
        start(0)
        // Starting a list is expected to launch the player screen.
        assertEquals(ActivityMusicPlayer::class.java.name, shadowOf(rig.app).nextStartedActivity.component?.className)
        rig.runUntil { rig.playing(0) }
        rig.runUntil { rig.playing(1) }
        val lastPlayed = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(rig.app, "TABLE_LAST_PLAYING")).songs
        // Ids are index + 1, so songs 0 and 1 are expected in the last-playing table after the
        // second one has begun.
        assertEquals(setOf(1L, 2L), lastPlayed.map { it.id }.toSet())
    }

    @Test
    fun pauseNextPreviousAndSeekThroughTheActions() {
        // With 999 the test expects next and previous to wrap around the list ends.
        prefs.putInt("const.loop_mode", 999)
        start(1)
        rig.runUntil { rig.playing(1) }
        val screen = rig.open(ActivityMusicPlayer::class.java)
        // notification button: an implicit broadcast the service's receiver turns into a ControlEvent
        rig.app.sendBroadcast(Intent("const.action_toggle_play_music"))
        rig.idle()
        assertFalse(rig.service.isPlaying)
        screen.findViewById<ImageButton>(R.id.btnPlayPause).performClick()
        rig.runUntil { rig.playing(1) }
        screen.findViewById<ImageButton>(R.id.btnNext).performClick()
        rig.runUntil { rig.playing(2) }
        // headset key: the media button receiver sends the previous action
        rig.app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(rig.app.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)))
        rig.runUntil { rig.playing(1) }
        // Pausing before the seek keeps playback from moving the position between the seek and the
        // read.
        send("const.action_toggle_play_music")
        val seekBar = screen.findViewById<SeekBar>(R.id.seekPlayer)
        // Calls the seek bar's listener directly as a user drag would (fromUser true), and expects
        // the player to land on 300 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 300, true)
        assertEquals(300L, rig.service.exoPlayer!!.currentPosition)
    }

    @Test
    fun loopModesAtTheEndOfTheList() {
        prefs.putInt("const.loop_mode", 999)
        start(2)
        rig.runUntil { rig.playing(2) }
        send("const.action_next_music")
        // At the last song with 999, next wraps to index 0 and previous goes back to 2.
        rig.runUntil { rig.playing(0) }
        send("const.action_prive_music")
        rig.runUntil { rig.playing(2) }
        prefs.putInt("const.loop_mode", 1)
        // With mode 1, moving the clock 600 ms, past the 0.5 s song, is expected to leave index 2
        // playing again.
        rig.idle(600)
        rig.runUntil { rig.playing(2) }
        prefs.putInt("const.loop_mode", 0)
        send("const.action_next_music")
        // With mode 0 the service is still playing right after next, then empties its list and
        // releases its player later.
        assertTrue(rig.service.isPlaying)
        rig.runUntil { rig.service.playlist.isEmpty() }
        assertNull(rig.service.exoPlayer)
    }

    @Test
    fun missingFilesAreSkipped() {
        // Song 0 has id 1 in the middle of two missing files, so skipping the first missing entry
        // lands on index 1.
        start(0, arrayListOf(missing(5), rig.songs[0], missing(6)))
        rig.runUntil { rig.playing(1) }
        // loop mode 0: the missing last file ends the list
        rig.runUntil { rig.service.playlist.isEmpty() }
        prefs.putInt("const.loop_mode", 1)
        start(0, arrayListOf(missing(7), rig.songs[1]))
        rig.runUntil { rig.playing(1) }
        prefs.putInt("const.loop_mode", 999)
        // When every entry is missing, the service is expected to give up, empty the list and drop
        // its player, rather than keep skipping.
        start(0, arrayListOf(missing(8), missing(9)))
        rig.runUntil { rig.service.playlist.isEmpty() }
        assertNull(rig.service.exoPlayer)
    }

    @Test
    fun deletingQueuedSongsKeepsTheIndexOnTheQueue() {
        start(2)
        rig.runUntil { rig.playing(2) }
        EventBus.getDefault().post(DeleteSongEvent(rig.songs[0]))
        // The checks follow the posts with no idle, so the service must handle DeleteSongEvent as
        // it is posted. Removing id 1, before the current song, shifts the index so id 3 stays
        // current.
        assertEquals(3L, rig.service.playlist[rig.service.currentIndex].id)
        EventBus.getDefault().post(DeleteSongEvent(rig.songs[2]))
        // Removing the playing song id 3 leaves [2] and makes id 2 current.
        assertEquals(2L, rig.service.playlist[rig.service.currentIndex].id)
    }

    @Test
    fun destroyingThePlayingServiceReleasesItsPlayer() {
        start(0)
        rig.runUntil { rig.playing(0) }
        rig.destroyService()
        assertNull(rig.service.exoPlayer)
    }

    @Test
    fun endCallAndHeadsetSettings() {
        prefs.putInt("const.loop_mode", 1)
        start(0)
        rig.runUntil { rig.playing(0) }
        rig.service.onAudioFocusChange(-2)
        rig.service.onAudioFocusChange(1)
        // Gaining focus again after a -2 loss does not resume playback while PREF_END_CALL is off.
        assertFalse(rig.service.isPlaying)
        prefs.putBoolean("PREF_END_CALL", true)
        send("const.action_toggle_play_music")
        rig.runUntil { rig.service.isPlaying }
        rig.service.onAudioFocusChange(-1)
        assertFalse(rig.service.isPlaying)
        rig.service.onAudioFocusChange(1)
        // With PREF_END_CALL on, a -1 loss pauses and a later gain of 1 resumes.
        rig.runUntil { rig.service.isPlaying }
        val headset = { state: Int -> rig.app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)); rig.idle() }
        headset(1)
        headset(0)
        // Plugging the headset in and out does not pause playback while PREF_HEADPHONE is unset.
        assertTrue(rig.service.isPlaying)
        prefs.putBoolean("PREF_HEADPHONE", true)
        headset(1)
        headset(0)
        assertFalse(rig.service.isPlaying)
    }
}
