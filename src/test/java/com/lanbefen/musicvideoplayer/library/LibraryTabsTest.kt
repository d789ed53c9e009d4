/*
 * Tests the Music tab's pages, each hosted in a bare AppCompatActivity over
 * FolderMediaStoreProvider rooted at a temporary folder. songs and song first write one-second
 * silent WAV files into subfolders, optionally tagging an artist, and a fragment is then hosted.
 * Tests use waitFor to poll the main looper until background loads arrive in the adapters, then
 * drive the pages with clicks, popup menu choices and the hidden-items dialog. Every activity
 * controller goes into screens so stop can tear them all down before the provider shuts. Sticky
 * EventBus events are cleared before and after each test so none carries over to the next.
 */
package com.lanbefen.musicvideoplayer.library

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.FolderAdapter
import com.lanbefen.musicvideoplayer.baseadapter.MusicRcvAdapter
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.hiden_folder.ActivityHideFolder
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.activity.plash_screen.PlashActivity
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.MusicFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.AlbumsFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.artist.ArtistFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.folder.FolderSelectedFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.music.SongFragment
import org.greenrobot.eventbus.EventBus
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The Albums, Artists and Folders pages of the Music tab over the media store stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var provider: FolderMediaStoreProvider
    /**
     * Every controller built by host, openHideFolders or a test, in creation order, for stop to
     * pause, stop and destroy.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun startMediaStore() {
        EventBus.getDefault().removeAllStickyEvents()
        System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, folder.root.path)
        provider = Robolectric.setupContentProvider(FolderMediaStoreProvider::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // bindService to any of the three player services returns false, so hosting a page starts
        // no player.
        for (service in listOf(MusicPlayerService::class.java, VideoPlayerService::class.java, YoutubePlayerService::class.java)) {
            shadowOf(app).declareComponentUnbindable(ComponentName(app, service))
        }
    }

    @After
    fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        provider.shutdown()
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
        EventBus.getDefault().removeAllStickyEvents()
    }

    @Test
    fun albumsAreListedByNameAndResortedFromTheSortMenuWhoseChoiceIsKept() {
        // Untagged songs take their folder as album. Name order is Alpha, Beta, Gamma; track
        // counts 1, 2 and 3 order them Beta, Alpha, Gamma. Descending flips that to Gamma, Alpha,
        // Beta.
        songs("Beta", 1); songs("Gamma", 3); songs("Alpha", 2)
        val albums = host(AlbumsFragment())
        waitFor { albums.albumAdapter.listAlbumItem.map { it.albumName } == listOf("Alpha", "Beta", "Gamma") }
        assertEquals("3 Albums", text(albums, R.id.tvCountAlbum))

        click(albums, R.id.btnSortAlbum); choose(R.id.album_sort_track)
        assertEquals(listOf("Beta", "Alpha", "Gamma"), albums.albumAdapter.listAlbumItem.map { it.albumName })
        click(albums, R.id.btnSortAlbum); choose(R.id.album_order_desc)
        assertEquals(listOf("Gamma", "Alpha", "Beta"), albums.albumAdapter.listAlbumItem.map { it.albumName })

        // A new fragment with no saved state shows the descending track order, so the sort choice
        // is stored outside the fragment.
        val reopened = host(AlbumsFragment())
        waitFor { reopened.albumAdapter.listAlbumItem.map { it.albumName } == listOf("Gamma", "Alpha", "Beta") }
    }

    @Test
    fun anAlbumIsPinnedFirstHiddenUnhiddenAndOpened() {
        // One song per album, so only the pin and hide actions can change the name order.
        songs("Alpha", 1); songs("Beta", 1); songs("Gamma", 1)
        val albums = host(AlbumsFragment())
        val names = { albums.albumAdapter.listAlbumItem.map { it.albumName } }
        waitFor { names() == listOf("Alpha", "Beta", "Gamma") }

        // Pinning row 2, Gamma, moves it first and shows its pin icon.
        more(albums, R.id.rv_Album, 2); choose(R.id.menu_pin)
        waitFor { names() == listOf("Gamma", "Alpha", "Beta") }
        assertEquals(View.VISIBLE, row(albums, R.id.rv_Album, 0).findViewById<View>(R.id.imgPin).visibility)
        more(albums, R.id.rv_Album, 0)
        // For the pinned album, only one of the pin and block entries is listed, and it is titled
        // Unpin.
        assertEquals(listOf("Unpin"), popupItems().filter { it.itemId in listOf(R.id.menu_pin, R.id.menu_block) }.map { it.title.toString() })

        // Row 1 is now Alpha. Blocking it hides the album, and a direct song load sorted by
        // title_key no longer returns Alpha's song either.
        more(albums, R.id.rv_Album, 1); choose(R.id.menu_block)
        waitFor { names() == listOf("Gamma", "Beta") }
        assertEquals(listOf("Beta 0", "Gamma 0"), MusicAsyncLoader(app, null).apply { sortOrder = "title_key" }.loadInBackground().map { it.title })

        // The hidden-items dialog must list just Alpha; unhiding it restores the order Gamma,
        // Alpha, Beta.
        click(albums, R.id.btnHideAlbum)
        unhideFirstRow()
        waitFor { names() == listOf("Gamma", "Alpha", "Beta") }

        // Row 1 is Alpha again. The click starts ActivityListPreview with the album under
        // "data_album", and nextStartedActivity takes that intent off the queue.
        row(albums, R.id.rv_Album, 1).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ActivityListPreview::class.java.name, opened.component?.className)
        assertEquals("Alpha", opened.getParcelableExtra("data_album", AlbumItem::class.java)?.albumName)
    }

    @Test
    fun artistsAreListedSortedPinnedHiddenAndUnhidden() {
        // Ann has two songs and Bob one; Cid has three songs split over two folders. Track counts
        // therefore sort them Bob, Ann, Cid, and descending gives Cid, Ann, Bob.
        song("Pop", "a1", "Ann"); song("Pop", "a2", "Ann"); song("Jazz", "b1", "Bob")
        song("Rock", "c1", "Cid"); song("Rock", "c2", "Cid"); song("Folk", "c3", "Cid")
        val artists = host(ArtistFragment())
        val names = { artists.artistAdapter.listArtistItem.map { it.artistName } }
        waitFor { names() == listOf("Ann", "Bob", "Cid") }
        assertEquals("3 Artists", text(artists, R.id.tvCountArtist))

        click(artists, R.id.btnSortArtist); choose(R.id.artist_sort_track)
        assertEquals(listOf("Bob", "Ann", "Cid"), names())
        click(artists, R.id.btnSortArtist); choose(R.id.artist_order_desc)
        assertEquals(listOf("Cid", "Ann", "Bob"), names())

        // Row 2 in descending order is Bob; pinning him gives Bob, Cid, Ann. Row 2 is then Ann,
        // and blocking her drops the count to 2.
        more(artists, R.id.rv_Artist, 2); choose(R.id.menu_pin)
        waitFor { names() == listOf("Bob", "Cid", "Ann") }
        more(artists, R.id.rv_Artist, 2); choose(R.id.menu_block)
        waitFor { text(artists, R.id.tvCountArtist) == "2 Artists" }
        assertEquals(listOf("Bob", "Cid"), names())

        // Unhiding returns Ann after the pinned Bob and after Cid.
        click(artists, R.id.btnHideArtist)
        unhideFirstRow()
        waitFor { names() == listOf("Bob", "Cid", "Ann") }
    }

    @Test
    fun theArtistShortcutIsPinnedAndOpensTheArtistsSongs() {
        song("Jazz", "b1", "Bob")
        val artists = host(ArtistFragment())
        waitFor { artists.artistAdapter.listArtistItem.size == 1 }
        val bob = artists.artistAdapter.listArtistItem[0]

        // The shortcut must be pinned under the artist's id with the artist's name as label.
        more(artists, R.id.rv_Artist, 0); choose(R.id.menu_add_shortcut)

        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals(bob.artistId.toString(), shortcut.id)
        assertEquals("Bob", shortcut.shortLabel)
        // PlashActivity is built from the shortcut's own intent. After the splash delay it must
        // start ActivityListPreview carrying the same artist under "data_artist".
        val plash = Robolectric.buildActivity(PlashActivity::class.java, shortcut.intent).setup()
        screens += plash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlashActivity.SPLASH_MILLIS))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ActivityListPreview::class.java.name, opened.component?.className)
        assertEquals(bob.artistId, opened.getParcelableExtra("data_artist", ArtistItem::class.java)?.artistId)
    }

    @Test
    fun aRebuiltMusicTabShowsItsPagesAndLoadsEndingAfterTheViewWentAreDropped() {
        val music = host(MusicFragment())
        // Detaching and reattaching destroys and rebuilds the fragment's view, and the rebuilt
        // ViewPager must still have 5 pages.
        music.parentFragmentManager.beginTransaction().detach(music).commitNow()
        music.parentFragmentManager.beginTransaction().attach(music).commitNow()
        assertEquals(5, music.requireView().findViewById<ViewPager>(R.id.viewPager).adapter?.count)

        val folders = host(FolderSelectedFragment())
        val artists = host(ArtistFragment())
        // With both pages detached their views are gone. The load callbacks are then called
        // directly, and idle runs anything they post; the test passes as long as nothing throws.
        for (page in listOf(folders, artists)) page.parentFragmentManager.beginTransaction().detach(page).commitNow()
        folders.onFoldersScanned(arrayListOf())
        artists.onArtistsLoaded(arrayListOf())
        idle()
    }

    @Test
    fun aFolderIsListedSortedAndOpensItsSongs() {
        // Big holds 3 songs and Small 1, so name order is Big, Small and count order is Small,
        // Big.
        songs("Big", 3); songs("Small", 1)
        val folders = host(FolderSelectedFragment())
        val names = { folderAdapter(folders).listFolderItem.map { it.folderName } }
        waitFor { names() == listOf("Big", "Small") }
        assertEquals("2 Folders", text(folders, R.id.tvCountFolder))
        click(folders, R.id.btnSortFolder); choose(R.id.sort_count)
        assertEquals(listOf("Small", "Big"), names())

        // After the count sort, row 1 is Big. Its intent carries the folder's full path, and the
        // preview built from that intent lists Big's three songs.
        row(folders, R.id.rv_folder, 1).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(File(folder.root, "Big").path, opened.getParcelableExtra("data_folder", FolderItem::class.java)?.folderPath)
        val preview = Robolectric.buildActivity(ActivityListPreview::class.java, opened).setup()
        screens += preview
        val list = preview.get().findViewById<RecyclerView>(R.id.rvListPreview)
        waitFor { (list.adapter as MusicRcvAdapter).musicItems.map { it.title } == listOf("Big 0", "Big 1", "Big 2") }
    }

    @Test
    fun aHiddenMusicFolderLeavesTheSongsAndFoldersListsAndStaysListedForUnhiding() {
        songs("Keep", 1); songs("Drop", 2)
        val songsPage = host(SongFragment())
        val folders = host(FolderSelectedFragment())
        val titles = { (songsPage.requireView().findViewById<RecyclerView>(R.id.rv_Song).adapter as MusicRcvAdapter).musicItems.map { it.title }.sorted() }
        // Titles are sorted before comparing, so the check does not depend on the song list's own
        // order.
        waitFor { titles() == listOf("Drop 0", "Drop 1", "Keep 0") && folderAdapter(folders).itemCount == 2 }

        val hide = openHideFolders()
        waitFor { hiddenRows(hide).itemCount == 2 }
        // Toggling Drop and pressing Done removes Drop from both lists and stores its full path as
        // the only hidden entry. Done also finishes the screen.
        hideRow(hide, "Drop")
        hide.findViewById<View>(R.id.btnDone).performClick()
        waitFor { titles() == listOf("Keep 0") && folderAdapter(folders).listFolderItem.map { it.folderName } == listOf("Keep") }
        assertEquals(listOf(File(folder.root, "Drop").path), PreferenceUtils().hiddenFolderMusicIds)
        assertTrue(hide.isFinishing)

        // Toggling the same row on a new screen unhides Drop and leaves the stored list empty.
        val again = openHideFolders()
        waitFor { hiddenRows(again).itemCount == 2 }
        hideRow(again, "Drop")
        again.findViewById<View>(R.id.btnDone).performClick()
        waitFor { titles() == listOf("Drop 0", "Drop 1", "Keep 0") }
        assertEquals(emptyList<String>(), PreferenceUtils().hiddenFolderMusicIds)
    }

    @Test
    fun hidingAFolderHidesItsSubfoldersButNotASiblingSharingItsNamesStart() {
        // Rock2's path starts with Rock's path text, but it stays listed, while Rock and its
        // subfolder Rock/Live are both hidden. The preference is written directly in its " :::
        // "-separated form.
        songs("Rock", 1); songs("Rock/Live", 1); songs("Rock2", 1)
        PreferenceUtils().putString("PREF_HIDDEN_FOLDER_MUSIC_ID", File(folder.root, "Rock").path + " ::: ")
        val songsPage = host(SongFragment())
        val folders = host(FolderSelectedFragment())
        waitFor {
            folderAdapter(folders).listFolderItem.map { it.folderName } == listOf("Rock2") &&
                (songsPage.requireView().findViewById<RecyclerView>(R.id.rv_Song).adapter as MusicRcvAdapter).musicItems.map { it.title } == listOf("Rock2 0")
        }
    }

    private fun openHideFolders(): ActivityHideFolder {
        // Built through Robolectric and added to screens, so stop tears it down like the other
        // screens.
        val screen = Robolectric.buildActivity(ActivityHideFolder::class.java, Intent(app, ActivityHideFolder::class.java).putExtra("DATA_FOLDER_TYPE", 1)).setup()
        screens += screen
        return screen.get()
    }

    private fun hiddenRows(screen: ActivityHideFolder) = screen.findViewById<RecyclerView>(R.id.rvHiddenFolder).adapter!!

    private fun hideRow(screen: ActivityHideFolder, name: String) {
        val rv = screen.findViewById<RecyclerView>(R.id.rvHiddenFolder)
        // A name not in folderItems gives -1, for which no view holder exists, so the !! fails the
        // test.
        val position = screen.folderItems.indexOfFirst { it.folderName == name }
        // Without the measure and layout in layout(), a RecyclerView under Robolectric binds no
        // rows, and findViewHolderForAdapterPosition would return null.
        layout(rv).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.btnHide).performClick()
    }

    /** Ticks the first row of the open hidden-items dialog and presses its unhide button. */
    private fun unhideFirstRow() {
        // The dialog is fetched only after idling, once the hide button's posted work has run.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.rvBlock)
        // Exactly one hidden item is expected. Clicking its row ticks it, which must enable the
        // unblock button, and pressing that must dismiss the dialog.
        assertEquals(1, rv.adapter!!.itemCount)
        layout(rv).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val unblock = dialog.findViewById<View>(R.id.btnUnblock)
        assertTrue(unblock.isEnabled)
        unblock.performClick()
        assertFalse(dialog.isShowing)
    }

    private fun folderAdapter(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.rv_folder).adapter as FolderAdapter

    /**
     * commitNow plus idle means the fragment's view exists and its first posted work has run when
     * host returns.
     */
    private fun <F : Fragment> host(fragment: F): F {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        screens += screen
        screen.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    private fun text(fragment: Fragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Only rows inside the 1080 by 4000 layout get view holders; a position outside it fails the
     * !!.
     */
    private fun row(fragment: Fragment, list: Int, position: Int): View =
        layout(fragment.requireView().findViewById(list)).findViewHolderForAdapterPosition(position)!!.itemView

    private fun more(fragment: Fragment, list: Int, position: Int) {
        // Album and artist rows are both searched for the btn_more_album id.
        row(fragment, list, position).findViewById<View>(R.id.btn_more_album).performClick()
        idle()
    }

    private fun layout(rv: RecyclerView): RecyclerView {
        // Exact specs force a full measure and layout whether or not the list is attached to a
        // visible window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /** The items of the popup menu shown last (the newest window's list). */
    private fun popupList(): ListView {
        // The private mViews field of WindowManagerGlobal holds every window's root view in the
        // order added, so the last one is the newest popup. find returns its first ListView,
        // searching depth-first.
        val global = WindowManagerGlobal.getInstance()
        @Suppress("UNCHECKED_CAST")
        val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun find(view: View): ListView? = view as? ListView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(windows.last())!!
    }

    /**
     * Only the entries the list adapter holds are returned, each cast to MenuItem.
     */
    private fun popupItems() = popupList().let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem } }

    private fun choose(id: Int) {
        val list = popupList()
        // A missing id gives position -1, which the click cannot match to any item.
        list.performItemClick(null, popupItems().indexOfFirst { it.itemId == id }, 0)
        idle()
    }

    /**
     * Advances the main looper by 10 ms of its own clock, running whatever falls due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    private fun waitFor(condition: () -> Boolean) {
        // At most 500 tries, each idling and then sleeping 5 ms, so the test fails after about 2.5
        // s of real time at the least.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not reached")
    }

    /** count one-second songs "<folder> 0".. in the folder (album = folder name when untagged). */
    private fun songs(dir: String, count: Int) = repeat(count) { song(dir, "${dir.substringAfterLast('/')} $it", null) }

    private fun song(dir: String, name: String, artist: String?) {
        // The folder is created, nested parts included, before the file is written, so "Rock/Live"
        // works as dir. Song names use only the last path part, as in "Live 0".
        val file = File(folder.root, dir).apply { mkdirs() }.resolve("$name.wav")
        // This is the same header layout as in FolderMediaStoreProviderTest: 16000 data bytes at
        // 16 bytes per millisecond make a 1000 ms song.
        file.writeBytes(ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 16000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(16000).array())
        if (artist != null) {
            // tagOrCreateAndSetDefault adds a tag when the WAV has none; commit writes the artist
            // back into the same file.
            val audio = AudioFileIO.read(file)
            audio.tagOrCreateAndSetDefault.setField(FieldKey.ARTIST, artist)
            audio.commit()
        }
    }
}
