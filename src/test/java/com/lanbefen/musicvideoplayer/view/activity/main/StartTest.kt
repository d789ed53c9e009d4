/*
 * Runs the whole app under Robolectric from its start, with a temporary folder as media storage.
 * It checks what a user sees: the tab titles, the songs list, a Home card, the YouTube search
 * results and the permission screen. StartApp.launch brings up the first screen over the folder,
 * and each wait hands StartApp.settle a time limit and a condition to meet. After each test, the
 * YoutubeStandInServer is stopped and the system properties are cleared, because properties
 * outlive a test in the same JVM.
 */
package com.lanbefen.musicvideoplayer.view.activity.main

import android.Manifest
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gun0912.tedpermission.TedPermissionActivity
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.StartApp
import com.lanbefen.musicvideoplayer.baseadapter.AdapterYTSearchVideo
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.view.activity.permission.ActivityPermission
import com.lanbefen.musicvideoplayer.view.activity.search.ActivitySearch
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.MusicFragment
import com.lanbefen.youtubeservice.YoutubeStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.schabi.newpipe.extractor.StreamingService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopStandIns() {
        YoutubeStandInServer.stop()
        // Cleared after every test so no value reaches the next test run in the same JVM.
        for (name in listOf(FolderMediaStoreProvider.ROOT_PROPERTY, StreamingService.URL_PROPERTY, "robolectric.bindRealServices")) {
            System.clearProperty(name)
        }
    }

    @Test
    fun startReachesTheMainScreenWhoseSongsTabListsTheMediaFolder() {
        val music = folder.newFolder("Music")
        // Two silent files of 2 s and 1 s; the tab should count 2 Songs and show each file's name
        // without its extension.
        File(music, "Beta.wav").writeBytes(wav(2000))
        File(music, "Alpha.wav").writeBytes(wav(1000))

        val screen = StartApp.launch(folder.root)

        assertTrue(screen is MainActivity)
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayoutMain)
        assertEquals(listOf("Home", "Music", "Videos", "Settings"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Index 1 is "Music", per the titles just checked.
        tabs.getTabAt(1)!!.select()
        StartApp.settle(Duration.ofSeconds(5)) {
            StartApp.render(screen)
            "2 Songs" in StartApp.visibleTexts(screen.window.decorView)
        }
        val texts = StartApp.visibleTexts(screen.window.decorView)
        // Passing the texts as the message shows what was visible if the check fails.
        assertTrue(texts.toString(), texts.containsAll(listOf("Songs", "2 Songs", "Alpha", "Beta")))
    }

    @Test
    fun aLibraryCardOnHomeOpensItsTab() {
        File(folder.newFolder("Road Trip"), "Alpha.wav").writeBytes(wav(1000))
        val screen = StartApp.launch(folder.root)

        // findShown returns the label's text view; the click listener sits on an ancestor, so the
        // loop climbs parents until one has it.
        var card: View = findShown(screen.window.decorView, "Albums")!!
        while (!card.hasOnClickListeners()) card = card.parent as View
        card.performClick()
        StartApp.settle(Duration.ofSeconds(5)) {
            StartApp.render(screen)
            "Road Trip" in StartApp.visibleTexts(screen.window.decorView)
        }

        val music = (screen as MainActivity).supportFragmentManager.fragments.filterIsInstance<MusicFragment>().single()
        // Both pagers stand at index 1: the main Music tab and, inside MusicFragment, the page the
        // Albums card leads to.
        assertEquals(1, screen.findViewById<ViewPager>(R.id.viewPagerMain).currentItem)
        assertEquals(1, music.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertTrue(StartApp.visibleTexts(screen.window.decorView).toString(), "Road Trip" in StartApp.visibleTexts(screen.window.decorView))
    }

    @Test
    fun theSearchButtonOpensSearchWhoseYoutubeTabListsTheCatalogMatches() {
        val screen = StartApp.launch(folder.root)
        screen.findViewById<View>(R.id.btnSearch).performClick()
        // Robolectric only records started activities, so the search screen is built here from the
        // recorded intent.
        val search = Robolectric.buildActivity(ActivitySearch::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val tabs = search.findViewById<TabLayout>(R.id.roundedTabLayout)
        assertEquals(app.getString(R.string.txt_youtube), tabs.getTabAt(2)!!.text.toString())

        tabs.getTabAt(2)!!.select()
        search.findViewById<EditText>(R.id.edtSearch).setText("lofi")
        // Triggers the search through the IME search action, as the keyboard's search key would.
        search.findViewById<EditText>(R.id.edtSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A function rather than a value, so each call reads the adapter's current items.
        val results = { (search.ytSearchResponseFragment.requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT)
            .adapter as AdapterYTSearchVideo).items.map { it?.title } }
        StartApp.settle(Duration.ofSeconds(5)) { results().size == 3 }
        assertEquals(listOf("Lofi Beats to Study", "Lofi Rain Sounds", "Late Night Lofi"), results())
    }

    @Test
    fun everyStartSeedsTheFourBuiltInPlaylistsAndElevenPresetsOnce() {
        val application = BaseApplication.getInstance()
        // Robolectric already ran onCreate when the application was created; after this second run
        // there must still be exactly four playlists and 11 presets, with no duplicates.
        application.onCreate()

        assertEquals(
            listOf("DEFAULT_FAVORITE", "TABLE_RECENT_ADDED", "TABLE_LAST_PLAYING", "TABLE_MOST_PLAYING"),
            application.favoriteDao.getPlaylists().map { it.playlistName }
        )
        assertEquals(11, application.equalizerDao.presets.size)
    }

    @Test
    fun withoutStorageThePermissionScreenAsksAndOpensTheMainScreenOnceGranted() {
        System.setProperty("robolectric.bindRealServices", "true")
        StartApp.installManifestProviders()
        val permissionScreen = Robolectric.buildActivity(ActivityPermission::class.java).setup().get()
        // The button starts TedPermissionActivity, which Robolectric records instead of running.
        permissionScreen.findViewById<Button>(R.id.btn_checkPermision).performClick()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(TedPermissionActivity::class.java.name, request.component!!.className)
        assertTrue(!permissionScreen.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permission is granted before the request activity is built, so its check passes;
        // after idling, MainActivity has been started and the permission screen is finishing.
        Robolectric.buildActivity(TedPermissionActivity::class.java, request).setup()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(permissionScreen.isFinishing)
    }

    private fun findShown(view: View, text: String): View? = when {
        // A hidden view, or one with no part on screen, removes its whole subtree from the search.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> null
        view is TextView -> view.takeIf { it.text.toString() == text }
        // Searches depth-first and returns the first match in child order.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findShown(view.getChildAt(it), text) }
        else -> null
    }

    /** A silent mono 8 kHz 16-bit WAV of the given length. */
    private fun wav(millis: Int): ByteArray {
        // 8000 samples per second × 2 bytes gives 16 bytes per millisecond, so 1000 ms is 16000
        // data bytes. The buffer starts zeroed, so the samples are silence.
        val data = 16 * millis
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }
}
