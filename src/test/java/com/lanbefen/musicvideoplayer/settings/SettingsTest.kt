/*
 * Drives the settings screens and the main menu's settings entries against the folder-backed media
 * store and the music rig. Each test opens screens with rig.open and acts through clicks, dialogs
 * and broadcasts. It then checks what is stored in preferences, which activity or service the app
 * started, and what the music service does next. The language test changes the JVM default locale,
 * so tearDown puts back the locale saved when the class was built, and it also clears the store's
 * root property.
 */
package com.lanbefen.musicvideoplayer.settings

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.music.MusicRig
import com.lanbefen.musicvideoplayer.music.PacedAudioTrack
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.equalizer.ActivityEqualizer
import com.lanbefen.musicvideoplayer.view.activity.lock_screen.ActivityLookScreen
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.ActivityRingtoneMaker
import com.lanbefen.musicvideoplayer.view.activity.scanmusic.ActivityScanMusic
import com.lanbefen.musicvideoplayer.view.activity.settings.ActivitySettings
import com.lanbefen.musicvideoplayer.view.activity.theme.ActivityCustomThemes
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetSelectLanguage
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class SettingsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: MusicRig
    /**
     * A getter, so each use builds a new PreferenceUtils and reads the current stored values
     * instead of holding them.
     */
    private val prefs get() = PreferenceUtils()
    /**
     * Read once when the test instance is built, before any test can change the default locale.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        rig = mediaRig(folder.root)
    }

    @After
    fun tearDown() {
        rig.close()
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
        Locale.setDefault(locale)
    }

    /**
     * Removes and returns the next started activity's class name, or null when nothing was
     * started, so each call uses up one start.
     */
    private fun started() = shadowOf(rig.app).nextStartedActivity?.component?.className

    @Test
    fun theSwitchesAreReadByTheMusicService() {
        // Stored before the screen opens, so playback starts with this loop mode.
        prefs.putInt("const.loop_mode", 1)
        val settings = rig.open(ActivitySettings::class.java)
        rig.service.playFromList(settings, rig.songs, 0)
        rig.runUntil { rig.playing(0) }
        // Earlier starts are dropped so that started() below sees only what the screen-off
        // broadcast causes.
        shadowOf(rig.app).clearNextStartedActivities()
        settings.findViewById<View>(R.id.lookScreenView).performClick()
        // Clicking the row has to flip the lock-screen switch on, and the screen-off broadcast
        // depends on that setting.
        assertTrue(settings.findViewById<Switch>(R.id.swLockScreen).isChecked)
        rig.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rig.idle()
        assertEquals(ActivityLookScreen::class.java.name, started())

        // Turns the headphone switch on, then sends a plug followed by an unplug; pulling the
        // headset has to stop playback.
        settings.findViewById<Switch>(R.id.swHeadphone).performClick()
        for (state in listOf(1, 0)) {
            rig.app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
            rig.idle()
        }
        assertFalse(rig.service.isPlaying)
    }

    @Test
    fun shakeAndFontSizeChoices() {
        val settings = rig.open(ActivitySettings::class.java)
        settings.findViewById<View>(R.id.shakeView).performClick()
        // Checking the option in the dialog's group is enough to store it and start the shake
        // service without any confirm button.
        ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.radio_group).check(R.id.shake_twice_option)
        assertEquals(listOf(true, 2), listOf(prefs.getBoolean("PREF_SHAKE"), prefs.getInt("PREF_SHAKE_COUNT")))
        // The shake listener is turned on through a started service with this action.
        assertEquals("ACTION_SHAKE", shadowOf(rig.app).nextStartedService.action)

        settings.findViewById<View>(R.id.fontSizeView).performClick()
        val fontDialog = ShadowDialog.getLatestDialog()
        fontDialog.findViewById<RadioGroup>(R.id.radio_group).check(R.id.radio_button_large)
        // Choosing a size closes the font dialog at once.
        assertFalse(fontDialog.isShowing)
        // A freshly opened screen is used so the label comes from the stored choice and not from
        // the old screen's state.
        val reopened = rig.open(ActivitySettings::class.java)
        assertEquals("Large", reopened.findViewById<TextView>(R.id.tvFontSizeContent).text.toString())
    }

    @Test
    fun aLanguagePickedInTheSheetIsAppliedAndTheDefaultRestoresEnglish() {
        val settings = rig.open(ActivitySettings::class.java)
        settings.findViewById<View>(R.id.languageSetting).performClick()
        rig.idle()
        val sheet = settings.supportFragmentManager.findFragmentByTag("ChoseLanguageBottomSheet") as BottomSheetSelectLanguage
        // Row 3 of the language list is French; the next line checks its label before it is
        // clicked.
        val french = sheet.requireView().findViewById<RecyclerView>(R.id.rvLanguage).row(3)
        assertEquals("français (France)", (french.findViewById<TextView>(R.id.tvLanguage)).text.toString())
        french.performClick()
        // Language and country are stored separately, and the same pair is applied to the default
        // locale and to the app's configuration.
        assertEquals(listOf("fr", "FR"), listOf(prefs.getString("PREF_LANGUAGE_CODE"), prefs.getString("PREF_COUNTRY_CODE")))
        assertEquals(Locale.FRANCE, Locale.getDefault())
        assertEquals(Locale.FRANCE, rig.app.resources.configuration.locales[0])
        // The settings screen finishes and restarts itself so that the new language applies; the
        // restart intent is taken from the started activities.
        assertTrue(settings.isFinishing)
        val restarted = rig.open(ActivitySettings::class.java, shadowOf(rig.app).nextStartedActivity)
        assertEquals("français (France)", restarted.findViewById<TextView>(R.id.tvLanguageContent).text.toString())

        restarted.findViewById<View>(R.id.btnDefaultLanguage).performClick()
        // The default button writes en and US back and finishes the screen again.
        assertEquals(listOf("en", "US"), listOf(prefs.getString("PREF_LANGUAGE_CODE"), prefs.getString("PREF_COUNTRY_CODE")))
        assertTrue(restarted.isFinishing)
    }

    @Test
    fun theLanguageSheetComesBackWhenTheScreenIsRecreated() {
        // Built by hand rather than through the rig, so the controller is available for recreate
        // and is torn down at the end of this test.
        val screen = Robolectric.buildActivity(ActivitySettings::class.java).setup()
        screen.get().findViewById<View>(R.id.languageSetting).performClick()
        rig.idle()
        // After the activity is rebuilt, the fragment manager has to restore the sheet under its
        // tag with its dialog showing.
        screen.recreate()
        val sheet = screen.get().supportFragmentManager.findFragmentByTag("ChoseLanguageBottomSheet") as BottomSheetSelectLanguage
        assertTrue(sheet.requireDialog().isShowing)
        screen.pause().stop().destroy()
    }

    @Test
    fun theSettingsMenuOpensEachScreenOnceTheInterstitialIsOver() {
        val main = rig.open(MainActivity::class.java)
        val menu = main.findViewById<RecyclerView>(R.id.rvMenu)
        // Starts made while MainActivity opened are dropped, so each started() below sees only the
        // menu row's screen.
        shadowOf(rig.app).clearNextStartedActivities()
        val screens = listOf(ActivitySettings::class, ActivityCustomThemes::class, ActivityRingtoneMaker::class, ActivityScanMusic::class)
        // Rows 0 to 3 are paired with the four screens in order and row 5 with the equalizer; row
        // 4 is left for the last check.
        for ((row, screen) in (screens.withIndex().map { it.index to it.value } + (5 to ActivityEqualizer::class))) {
            menu.row(row).performClick()
            // A click starts nothing at once; the screen is started only after the main thread has
            // been idled.
            assertNull(shadowOf(rig.app).peekNextStartedActivity())
            rig.idle()
            assertEquals(screen.java.name, started())
        }
        menu.row(4).performClick()
        // Row 4 with no song loaded gives a toast and no screen.
        assertEquals("Nothing is playing now", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSkipDurationHidesShorterSongs() {
        // A 40-second song joins the rig's three shorter ones, so the store counts four.
        wav(File(folder.root, "long.wav"), 40)
        assertEquals(4, MusicAsyncLoader(rig.app, null).countSongs())
        val scan = rig.open(ActivityScanMusic::class.java)
        val button = scan.findViewById<Button>(R.id.btnStartScan)
        // Choosing the 30-second option means only songs of at least 30 seconds are kept.
        scan.findViewById<RadioGroup>(R.id.groupCheckbox).check(R.id.rbd30)
        button.performClick()
        // The button is disabled for as long as the scan runs, so waiting for it to be enabled
        // again waits for the scan to finish.
        assertFalse(button.isEnabled)
        rig.runUntil { button.isEnabled }
        assertEquals("1 songs found", scan.findViewById<TextView>(R.id.tvScanCount).text.toString())
        assertEquals(30, prefs.getInt("SKIP_DURATION"))
        // The scan posts a sticky refresh event, so screens that subscribe later still get it.
        assertTrue(EventBus.getDefault().getStickyEvent(RefreshDataEvent::class.java) != null)
        // A new loader reads the saved skip duration, so the three short songs are left out.
        assertEquals(listOf("long"), MusicAsyncLoader(rig.app, null).loadInBackground().map { it.title })
        // Clicking the button once the scan is done closes the screen.
        button.performClick()
        rig.idle()
        assertTrue(scan.isFinishing)
    }

    @Test
    fun aChosenThemeBecomesTheBackground() {
        val picker = rig.open(ActivityCustomThemes::class.java)
        val grid = picker.findViewById<RecyclerView>(R.id.rvThemes)
        // Row 3 copies the bundled theme_star_2 image, byte for byte, to the theme image path.
        grid.row(3).performClick()
        val saved = File(AppUtils.getThemeImagePath(rig.app)!!)
        val star = rig.app.resources.openRawResource(R.drawable.theme_star_2).use { it.readBytes() }
        assertArrayEquals(star, saved.readBytes())
        val background = BaseApplication.getInstance().backgroundBitmap
        val shownOn = { screen: Activity -> (screen.findViewById<ImageView>(R.id.imgTheme).drawable as BitmapDrawable).bitmap }
        // The same bitmap object is used on this screen and on a newly opened settings screen, so
        // the application decodes it only once.
        assertSame(background, shownOn(picker))
        assertSame(background, shownOn(rig.open(ActivitySettings::class.java)))

        // Row 0 asks for an image through the system's GET_CONTENT picker instead of using a
        // bundled theme.
        grid.row(0).performClick()
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(folder.root, "photo.png").apply { writeBytes(rig.app.resources.openRawResource(R.drawable.theme1).use { it.readBytes() }) }
        // Returning a file Uri as the picker's result makes the screen copy that file over the
        // saved theme image.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertArrayEquals(photo.readBytes(), saved.readBytes())

        grid.row(1).performClick()
        // Row 1 clears the theme, so no image path is stored.
        assertNull(AppUtils.getThemeImagePath(rig.app))
    }
}
