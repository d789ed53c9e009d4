/*
 * Tests the audio cutter screen on files under AudioTestBed's media root: saving a trimmed
 * selection as the default ringtone, which formats open, errors for unreadable files and failed
 * inserts, previewing from the start marker, and leaving while loading. Each test opens
 * ActivityEditorAudio with path, title and artist extras and waits with idleUntil until the
 * waveform has loaded. It then moves markers with synthetic touch events. Opened controllers are
 * kept in screens, so tearDown destroys those still alive before AudioTestBed.tearDown shuts the
 * provider down. The private fields mediaPlayer and soundFileThread are read by reflection.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter

import android.app.ProgressDialog
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.Button
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.AudioTestBed.app
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.AudioTestBed.idleUntil
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.AudioTestBed.root
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils.CheapSoundFile
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget.MarkerView
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget.PlayPauseView
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget.WaveformView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaScannerStandIn::class])
class ActivityEditorAudioTest {
    private lateinit var provider: FolderMediaStoreProvider
    private val screens = mutableListOf<ActivityController<ActivityEditorAudio>>()

    @Before
    fun setUp() {
        provider = AudioTestBed.setUp()
    }

    @After
    fun tearDown() {
        // One test destroys its own controller, so already destroyed screens are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        AudioTestBed.tearDown(provider)
    }

    /**
     * Builds the controller without running any lifecycle step, so a test can drive the steps
     * itself.
     */
    private fun screen(file: File) = Robolectric.buildActivity(
        ActivityEditorAudio::class.java,
        Intent(app, ActivityEditorAudio::class.java).putExtra("path", file.path)
            .putExtra("title", "My Song!").putExtra("artist", "Band")
    )

    private fun open(file: File): ActivityEditorAudio = screen(file).setup().also { screens.add(it) }.get()

    /** Drags the marker [id] by [dx] pixels. */
    private fun drag(editor: ActivityEditorAudio, id: Int, dx: Float) {
        val marker = editor.findViewById<MarkerView>(id)
        // The gesture goes down at x 0, then moves and lifts at dx. The marker is moved by dx
        // pixels.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx)) {
            marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
    }

    /**
     * True once the background load has handed the decoded file to the waveform.
     */
    private fun waveformReady(editor: ActivityEditorAudio) =
        editor.findViewById<WaveformView>(R.id.waveform).isReady

    /**
     * The activity keeps its MediaPlayer in a private field, so its shadow is reached by
     * reflection.
     */
    private fun player(editor: ActivityEditorAudio) =
        shadowOf(ReflectionHelpers.getField<MediaPlayer>(editor, "mediaPlayer"))

    @Test
    fun savesTheSelectionAsAShorterRingtoneWithItsRowAndMakesItTheDefault() {
        val editor = open(AudioTestBed.wav(File(root, "Music/Song.wav"), 4000))
        idleUntil { waveformReady(editor) }
        // 4 s in 32 frames fill the 320 px view; the end marker is dragged back to the middle.
        drag(editor, R.id.endmarker, -160f)
        editor.findViewById<Button>(R.id.btnSetRingTone).performClick()
        // Saving runs off the main thread and ends by finishing the activity, so this polls for
        // that.
        idleUntil { editor.isFinishing }

        // The file name comes from the title "My Song!" with the space and "!" gone, in the
        // "Ringtones/MYPLAYER Ringtone" folder.
        val saved = File(root, "Ringtones/MYPLAYER Ringtone/MySong.wav")
        // Sixteen frames of 2048 bytes after the 44-byte header: half of the original 32 frames.
        assertEquals(44 + 16 * 2048L, saved.length())
        assertEquals(16, CheapSoundFile.create(saved.path, null).numFrames)
        val row = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf("_id", "duration", "is_ringtone", "mime_type"), "_data=?", arrayOf(saved.path), null)!!
        row.use {
            assertTrue(it.moveToFirst())
            // The inserted row is 2048 ms long, flagged as a ringtone, and typed audio/wav.
            assertEquals(2048, it.getInt(1))
            assertEquals(1, it.getInt(2))
            assertEquals("audio/wav", it.getString(3))
            // The system's default ringtone is set to this row's content URI, built from its _id.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
        }
        // The progress dialog shown during saving must be closed by the time the editor finishes.
        assertFalse(editor.progressDialog!!.isShowing)
    }

    @Test
    fun opensUpperCaseAmrAndRefusesOtherFormats() {
        val amr = File(root, "Music/Voice.AMR").apply {
            parentFile!!.mkdirs()
            writeBytes("#!AMR\n".toByteArray() + ByteArray(32 * 50) { if (it % 32 == 0) (7 shl 3 or 4).toByte() else 1 })
        }
        // The upper-case .AMR extension is still accepted, and the editor stays open once the
        // waveform is ready.
        val voice = open(amr)
        idleUntil { waveformReady(voice) }
        assertFalse(voice.isFinishing)

        // A .ogg file is refused at once: the activity finishes during setup and shows the
        // txt_not_suport_format toast.
        val ogg = open(File(root, "Music/Song.ogg").apply { writeBytes(ByteArray(64)) })
        assertTrue(ogg.isFinishing)
        assertEquals(app.getString(R.string.txt_not_suport_format), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadableFileShowsTheErrorAndClosesOnOk() {
        // Sixty-four zero bytes cannot be read as a WAV file, so the load fails.
        val editor = open(File(root, "Music/Broken.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) })
        // The progress dialog is the latest alert until the error dialog replaces it.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !is ProgressDialog }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.txt_error_cutter_msg), shadowOf(dialog).message)
        // OK closes the dialog, and the posted finish runs on the next looper pass.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun playPreviewsTheSelectionFromItsStart() {
        val editor = open(AudioTestBed.wav(File(root, "Music/Song.wav"), 4000))
        // Play needs both the loaded waveform and a prepared MediaPlayer.
        idleUntil { waveformReady(editor) && player(editor).state == ShadowMediaPlayer.State.PREPARED }
        // Moving the start marker 160 px to the middle puts the selection's start at 2048 ms.
        drag(editor, R.id.startmarker, 160f)
        editor.findViewById<PlayPauseView>(R.id.Play_Pause_View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, player(editor).state)
        // From the start marker on, give or take the button's 400 ms animation.
        assertEquals(2048.0, player(editor).currentPositionRaw.toDouble(), 500.0)
    }

    @Test
    fun aFailedMediaStoreInsertShowsTheErrorAndKeepsTheEditorOpen() {
        val editor = open(AudioTestBed.wav(File(root, "Music/Song.wav"), 4000))
        idleUntil { waveformReady(editor) }
        // The media store is gone, so the new ringtone's row cannot be inserted.
        provider.shutdown()
        editor.findViewById<Button>(R.id.btnSetRingTone).performClick()
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals(app.getString(R.string.txt_error), ShadowToast.getTextOfLatestToast())
        assertFalse(editor.isFinishing)
    }

    @Test
    fun leavingTheEditorReleasesItsPlayerAndDropsALoadStillUnderWay() {
        val song = AudioTestBed.wav(File(root, "Music/Song.wav"), 4000)
        val editor = open(song)
        idleUntil { waveformReady(editor) && player(editor).state == ShadowMediaPlayer.State.PREPARED }
        val player = player(editor)
        // Destroying the screen must release its MediaPlayer, which leaves it in the END state.
        screens.single().pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, player.state)

        // Left before the main thread ever got the decoded file.
        val loading = screen(song).create().start().resume().pause().stop().destroy().get()
        // Joining the loader thread makes its result ready. The idle that follows delivers
        // whatever it posted.
        ReflectionHelpers.getField<Thread>(loading, "soundFileThread").join()
        shadowOf(Looper.getMainLooper()).idle()
        // The progress dialog is still the latest alert, so the late result opened no error or
        // other dialog after the screen was gone.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() is ProgressDialog)
    }
}
