/*
 * Drives ActivityRingtoneMaker on the AudioTestBed fixture: two saved ringtones under
 * Ringtones/MYPLAYER Ringtone and one song under Music, all tone WAVs. open() builds the activity,
 * moves its pager and returns that page's list. Each test then taps rows or the more sheet's
 * buttons and checks started intents, player state, media rows and files. The WRITE_SETTINGS
 * app-op decides whether setting a ringtone or opening the editor happens at once or waits for the
 * activity to resume. tearDown reads controller, so every test must call open.
 */
package com.lanbefen.musicvideoplayer.view.activity.ringtone_maker

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.adapterviewholder.RingtoneRvViewHolder
import com.lanbefen.musicvideoplayer.baseadapter.RingtoneRcvAdapter
import com.lanbefen.musicvideoplayer.eventbus.RingtoneCreateEvent
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.ActivityEditorAudio
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.AudioTestBed
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.AudioTestBed.app
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.AudioTestBed.root
import com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.child.FragmentNewRingtone
import com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.child.FragmentRingtoneManager
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreRingtone
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivityRingtoneMakerTest {
    private lateinit var provider: FolderMediaStoreProvider
    private lateinit var controller: ActivityController<ActivityRingtoneMaker>
    /**
     * A getter, so it follows root as AudioTestBed reports it for the current test.
     */
    private val ringtones get() = File(root, "Ringtones/MYPLAYER Ringtone")

    @Before
    fun setUp() {
        provider = AudioTestBed.setUp()
        // Bell, at 1000 ms, is 8000 samples: a 16044-byte file, checked later.
        AudioTestBed.wav(File(ringtones, "Chime.wav"), 1500)
        AudioTestBed.wav(File(ringtones, "Bell.wav"), 1000)
        AudioTestBed.wav(File(root, "Music/Song.wav"), 3000)
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        AudioTestBed.tearDown(provider)
    }

    /** Opens the maker on the tab [page] (0 new ringtone, 1 my ringtones) and returns that page's list. */
    private fun open(page: Int): RecyclerView {
        controller = Robolectric.buildActivity(ActivityRingtoneMaker::class.java).setup()
        // Both pages' lists use R.id.rvNewRingtone; the page is chosen and the looper idled before
        // the page's fragment view is read.
        controller.get().findViewById<ViewPager>(R.id.viewPagerRingtoneCutter).currentItem = page
        ShadowLooper.idleMainLooper()
        val type = if (page == 0) FragmentNewRingtone::class.java else FragmentRingtoneManager::class.java
        return fragment(type).requireView().findViewById(R.id.rvNewRingtone)
    }

    private fun <T : Fragment> fragment(type: Class<T>): T =
        type.cast(controller.get().supportFragmentManager.fragments.first { type.isInstance(it) })

    private fun titles(list: RecyclerView) = (list.adapter as RingtoneRcvAdapter).items.map { it.title }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position) as RingtoneRvViewHolder

    /** Taps the row's more button and then the sheet's button [id]. */
    private fun sheetAction(list: RecyclerView, position: Int, id: Int) {
        row(list, position).moreButton.performClick()
        ShadowLooper.idleMainLooper()
        val sheet = controller.get().supportFragmentManager.findFragmentByTag("more_ringtone") as BottomSheetMoreRingtone
        sheet.requireView().findViewById<TextView>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Maps a content URI back to the file path in its _data column; the row must exist.
     */
    private fun pathOf(uri: Uri) = app.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use {
        it.moveToFirst()
        it.getString(0)
    }

    private fun allowWriteSettings(allowed: Boolean) {
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        // Confirms that canWrite follows the app-op mode before the screen reads it.
        assertEquals(allowed, Settings.System.canWrite(app))
    }

    @Test
    fun managerListsReloadsPreviewsSharesAndDeletesSavedRingtones() {
        val list = open(1)
        assertEquals(listOf("Bell", "Chime"), titles(list))
        AudioTestBed.wav(File(ringtones, "Alarm.wav"), 500)
        // The next assertion runs without idling, so the list must already have reloaded during
        // the post.
        EventBus.getDefault().post(RingtoneCreateEvent(true))
        assertEquals(listOf("Alarm", "Bell", "Chime"), titles(list))
        ShadowLooper.idleMainLooper()

        // Row 2 is Chime after the reload.
        row(list, 2).itemView.performClick()
        ShadowLooper.idleMainLooper()
        val manager = fragment(FragmentRingtoneManager::class.java)
        // The fragment's private mediaPlayer field is read by reflection to see that playback
        // started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ReflectionHelpers.getField<MediaPlayer>(manager, "mediaPlayer")).state)
        assertEquals(2, (list.adapter as RingtoneRcvAdapter).selectedPosition)

        sheetAction(list, 2, R.id.btnShareRingtone)
        // The started intent carries the send intent in EXTRA_INTENT, and its stream URI resolves
        // to Chime's file.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(File(ringtones, "Chime.wav").path, pathOf(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        sheetAction(list, 2, R.id.btnDeleteRingtone)
        // Deletion is confirmed through an IntentSender: sending it starts the confirmation
        // activity, confirmDeleteRequest answers it and reports 1, and then RESULT_OK goes back to
        // the screen.
        val request = shadowOf(controller.get()).lastIntentSenderRequest
        request.send()
        assertEquals(1, FolderMediaStoreProvider.confirmDeleteRequest(app, shadowOf(app).nextStartedActivity))
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Alarm", "Bell"), titles(list))
        assertFalse(File(ringtones, "Chime.wav").exists())
    }

    @Test
    fun setAsRingtoneWaitsForWriteSettingsThenSetsACopyOnce() {
        allowWriteSettings(false)
        val list = open(1)
        sheetAction(list, 0, R.id.btnSetRingtone)
        // Without the permission, the tap opens the write-settings screen and sets nothing.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))

        allowWriteSettings(true)
        // Two resumes: the first carries out the pending set and the second must not repeat it, as
        // the single copy shows.
        controller.pause().resume()
        controller.pause().resume()
        // The copy is a new media row whose file holds the ringtone's bytes; the source stays whole.
        val copies = File(root, "Music").listFiles { f -> f.name.startsWith("Bell") }!!
        assertEquals(1, copies.size)
        // The source is still 44 + 16000 bytes: 8000 samples of 2 bytes behind the header.
        assertEquals(44 + 16000L, File(ringtones, "Bell.wav").length())
        assertArrayEquals(File(ringtones, "Bell.wav").readBytes(), copies[0].readBytes())
        assertEquals(copies[0].path, pathOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)))
        // The pending ringtone never opens the editor.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pickingASongOpensTheEditorForItOnceWriteSettingsAllowed() {
        val list = open(0)
        // Only the song under Music is offered; the ringtone folder's files are not.
        assertEquals(listOf("Song"), titles(list))
        row(list, 0).itemView.performClick()
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(ActivityEditorAudio::class.java.name, editor.component!!.className)
        assertEquals(File(root, "Music/Song.wav").path, editor.getStringExtra("path"))
        assertEquals("Song", editor.getStringExtra("title"))

        allowWriteSettings(false)
        row(list, 0).itemView.performClick()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        allowWriteSettings(true)
        // The tap was kept: once allowed, the next resume opens the editor, and a later resume
        // opens nothing more.
        controller.pause().resume()
        assertEquals(ActivityEditorAudio::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aMissingRingtonesPlayerIsReleasedByTheNextTapAndTheMoreSheetOutlivesRecreation() {
        val list = open(1)
        // Bell's file is deleted after the list loaded, so row 0 still shows it.
        File(ringtones, "Bell.wav").delete()
        row(list, 0).itemView.performClick()
        ShadowLooper.idleMainLooper()
        val manager = fragment(FragmentRingtoneManager::class.java)
        val unprepared = shadowOf(ReflectionHelpers.getField<MediaPlayer>(manager, "mediaPlayer"))
        // As on a device, a call the player's state does not allow (stop() before prepare) fails.
        unprepared.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
        // Tapping another row must release the previous player; with ASSERT, any call its state
        // forbids would throw, and the player ends in END.
        row(list, 1).itemView.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(ShadowMediaPlayer.State.END, unprepared.state)

        row(list, 1).moreButton.performClick()
        ShadowLooper.idleMainLooper()
        // Recreation rebuilds the activity; the sheet found by tag afterwards must still be
        // showing its dialog.
        controller.recreate()
        val sheet = controller.get().supportFragmentManager.findFragmentByTag("more_ringtone") as BottomSheetMoreRingtone
        assertTrue(sheet.requireDialog().isShowing)
    }
}
