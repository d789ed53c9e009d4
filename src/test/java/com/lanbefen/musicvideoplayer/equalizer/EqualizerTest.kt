/*
 * Drives ActivityEqualizer against a running MusicPlayerService from MusicRig, with
 * PacedAudioTrack shadowing audio output, and checks the effects the service holds and the presets
 * stored in EqualizerDaoDatabase. setUp plays the rig's songs from the first one through the music
 * player screen and waits until playback starts. Only then does it open the equalizer screen, so
 * its controls act on a live service. The helpers feed touch events to the band slider and the
 * dials, set the spinner and wait for the stored preset number. The service's effects are read
 * reflectively from private fields by name.
 */
package com.lanbefen.musicvideoplayer.equalizer

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerDaoDatabase
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerHelperDatabase
import com.lanbefen.musicvideoplayer.music.MusicRig
import com.lanbefen.musicvideoplayer.music.PacedAudioTrack
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.equalizer.ActivityEqualizer
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.widget.SeekBarEqualizer
import com.lanbefen.musicvideoplayer.widget.bassview.Croller
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class EqualizerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: MusicRig
    private lateinit var screen: ActivityEqualizer
    /**
     * A getter, so every read builds a new DAO and reads the database as it stands at that moment.
     */
    private val dao get() = EqualizerDaoDatabase(EqualizerHelperDatabase(rig.app))

    @Before
    fun setUp() {
        rig = MusicRig(folder.root)
        PreferenceUtils().putInt("const.loop_mode", 1)
        rig.service.playFromList(rig.open(ActivityMusicPlayer::class.java), rig.songs, 0)
        rig.runUntil { rig.playing(0) }
        screen = rig.open(ActivityEqualizer::class.java)
        rig.idle(100)
    }

    @After
    fun tearDown() = rig.close()

    /** An effect the service runs on its player's audio session (a private field). */
    private fun effect(name: String) = MusicPlayerService::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(rig.service)

    /**
     * Null while no equalizer exists, which the first test expects before the switch is turned on.
     */
    private fun equalizer() = effect("equalizer") as Equalizer?

    private fun band0() = equalizer()!!.getBandLevel(0)

    /** Drags the first band slider to its top: +15 dB. */
    private fun raiseBand0() {
        // DOWN then UP at x 5, y 0 lands at the slider's top edge, the end the doc comment gives
        // as +15 dB.
        val slider = screen.findViewById<SeekBarEqualizer>(R.id.slider1)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5f, 0f, 0))
        }
        rig.idle()
    }

    /** Turns a dial to its end, at the lower right: strength 1000. */
    private fun turnToEnd(dial: Int) {
        // Touching at (width, height) puts the press in the dial's lower-right corner, the end the
        // doc comment describes.
        val croller = screen.findViewById<Croller>(dial)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            croller.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                croller.width.toFloat(), croller.height.toFloat(), 0))
        }
        rig.idle()
    }

    /**
     * setSelection alone does not wait for the listener's effects; runUntil holds until the chosen
     * position is saved as the preset number.
     */
    private fun select(position: Int) {
        screen.findViewById<Spinner>(R.id.spinner).setSelection(position)
        rig.runUntil { PreferenceUtils().getInt("const.preset_number") == position }
    }

    @Test
    fun movingABandOrADialReachesTheServiceEffects() {
        // Preset 0 is captured before any change so its sliders can be compared afterwards.
        val normal = dao.presets[0]
        raiseBand0()
        // With the switch off, moving a band creates no Equalizer on the service.
        assertNull(equalizer())
        screen.findViewById<Switch>(R.id.swEqualizer).performClick()
        rig.idle()
        raiseBand0()
        // Equalizer band levels are in millibels, so 1500 is +15 dB.
        assertEquals(1500.toShort(), band0())
        // Editing a band moves the selection to preset 10, named Custom. Custom takes 1500 on band
        // 0 while band 4 is copied from preset 0, and preset 0 itself stays unchanged.
        rig.runUntil { PreferenceUtils().getInt("const.preset_number") == 10 }
        val custom = dao.presets[10]
        assertEquals(listOf("Custom", 1500, normal.slider4), listOf(custom.name, custom.slider0, custom.slider4))
        assertEquals(normal.slider0, dao.presets[0].slider0)

        turnToEnd(R.id.bassSlider)
        turnToEnd(R.id.virtualSlider)
        val bassBoost = effect("bassBoost") as BassBoost
        val virtualizer = effect("virtualizer") as Virtualizer
        // Both dials at their end give enabled effects with a rounded strength of 1000.
        assertEquals(listOf(true, 1000, true, 1000), listOf(bassBoost.enabled, bassBoost.roundedStrength.toInt(),
            virtualizer.enabled, virtualizer.roundedStrength.toInt()))
    }

    @Test
    fun aCustomPresetIsSavedAppliedAndDeleted() {
        screen.findViewById<Switch>(R.id.swEqualizer).performClick()
        raiseBand0()
        // Save opens a dialog whose New preset button leads to a second dialog asking for the
        // name.
        screen.findViewById<View>(R.id.btn_save_preset).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnNewPreset).performClick()
        val nameDialog = ShadowDialog.getLatestDialog()
        nameDialog.findViewById<EditText>(R.id.edt_content).setText("Mine")
        nameDialog.findViewById<View>(R.id.btnOk).performClick()
        // The saved preset "Mine" sits at index 10 ahead of Custom, which moves to 11, and carries
        // the raised band.
        assertEquals(listOf("Mine", "Custom"), dao.presets.drop(10).map { it.name })
        assertEquals(1500, dao.presets[10].slider0)
        // Index 11, Custom, applies a band 0 level of 0; index 10, Mine, brings back 1500.
        select(11)
        assertEquals(0.toShort(), band0())
        select(10)
        assertEquals(1500.toShort(), band0())
        screen.findViewById<View>(R.id.btn_save_preset).performClick()
        rig.idle()
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rcvPresets)
        // The delete button on row 0 of the preset list must remove Mine.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_delete).performClick()
        assertFalse(dao.presets.any { it.name == "Mine" })
    }
}
