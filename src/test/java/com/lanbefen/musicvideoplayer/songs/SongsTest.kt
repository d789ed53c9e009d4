/*
 * Tests the songs tab of the main screen and the list preview screen, using the media store
 * helpers from MediaStoreTestBase. Songs are written as WAV files before a screen opens, and each
 * test waits through settle until the adapter holds the expected number of items before it acts.
 * The tests then sort, rename, delete, mark the playing song and open related screens. They check
 * the adapter's titles, the store's rows, the playlist database and the intents the app started.
 */
package com.lanbefen.musicvideoplayer.songs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.MusicRcvAdapter
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreSong
import com.lanbefen.musicvideoplayer.view.dialog.PopupMoreMusicItem
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.music.SongFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SongsTest : MediaStoreTestBase() {

    /**
     * Each call opens a new MainActivity, so a second call shows what a freshly built songs page
     * loads.
     */
    private fun songsPage(): Pair<MainActivity, SongFragment> {
        val main = launch(MainActivity::class.java)
        return main to main.page<SongFragment>()
    }

    /**
     * Throws if the adapter has not been created yet; tests call it only after settle has seen the
     * adapter filled.
     */
    private val SongFragment.titles get() = musicAdapter!!.musicItems.map { it.title }
    /** Opens the sort menu and picks these items in turn. */
    private fun SongFragment.pickSort(vararg items: Int) {
        requireView().findViewById<View>(R.id.btnSortSong).performClick()
        // Items are picked in the order given, so a sort field followed by a direction sorts by
        // that field in that direction.
        items.forEach { sortPopupMenu!!.menu.performIdentifierAction(it, 0) }
    }

    /**
     * Goes through the base class's row, which scrolls the list and lays it out when needed.
     */
    private fun SongFragment.row(position: Int) = requireView().findViewById<RecyclerView>(R.id.rv_Song).row(position)

    @Test
    fun songsAreListedFromTheMediaStoreAndATapPlaysFromTheList() {
        listOf("Beta", "Alpha", "Gamma").forEach { song(music, it) }
        val (_, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 3 }
        // The songs were written as Beta, Alpha, Gamma, but the list shows them in title order.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), songs.titles)
        assertEquals("3 ${app.getString(R.string.txt_songs)}", songs.requireView().findViewById<TextView>(R.id.tvCountSong).text)

        // Moves the clock on so that the first tap is not counted as coming too soon after an
        // earlier click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        songs.row(1).performClick()
        // Row 1 is Beta; the tap plays from the list and opens the player screen.
        assertEquals("Beta", songs.musicService!!.getCurrentItem()!!.title)
        assertEquals(ActivityMusicPlayer::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // a second tap within a second is dropped
        songs.row(2).performClick()
        assertEquals("Beta", songs.musicService!!.getCurrentItem()!!.title)
    }

    @Test
    fun songsShorterThanTheSkipDurationOrInHiddenFoldersAreLeftOut() {
        // With SKIP_DURATION 2, the 3000 ms song stays and the 1000 ms one is dropped; Away is
        // dropped because its folder is hidden.
        song(music, "Long", 3000)
        song(music, "Short", 1000)
        song(folder.newFolder("Hidden"), "Away", 3000)
        // Written straight into the app's preferences file and committed before the screen opens,
        // so the first load already applies both filters.
        app.getSharedPreferences("NekoMusicVideo", 0).edit().putInt("SKIP_DURATION", 2)
            .putString(PreferenceUtils.PREF_HIDDEN_FOLDER_MUSIC_ID, folder.root.path + "/Hidden").commit()
        val (_, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 1 }
        assertEquals(listOf("Long"), songs.titles)
    }

    @Test
    fun theSortMenuOrdersTheListAndTheChoiceIsKept() {
        listOf("Alpha", "Beta", "Gamma").forEach { song(music, it) }
        val (_, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 3 }
        // Title, then descending, gives reverse alphabetical order.
        songs.pickSort(R.id.sort_title, R.id.sort_by_desc)
        assertEquals(listOf("Gamma", "Beta", "Alpha"), songs.titles)

        // A new screen shows the same order, so the choice is stored rather than kept only in the
        // fragment.
        val (_, again) = songsPage()
        settle { again.musicAdapter?.itemCount == 3 }
        assertEquals(listOf("Gamma", "Beta", "Alpha"), again.titles)
    }

    @Test
    fun theDateAddedSortOrdersByTheStoreDateBothWays() {
        // the stand-in takes date_added from the file's time
        listOf("Alpha" to 3L, "Beta" to 1L, "Gamma" to 2L).forEach { (title, day) -> song(music, title).setLastModified(day * 86_400_000) }
        val (_, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 3 }
        songs.pickSort(R.id.sort_date_added, R.id.sort_by_asc)
        // Ascending by date is Beta (1), Gamma (2), Alpha (3).
        assertEquals(listOf("Beta", "Gamma", "Alpha"), songs.titles)
        // The menu is still open with date chosen, so picking only the direction reverses the
        // order.
        songs.sortPopupMenu!!.menu.performIdentifierAction(R.id.sort_by_desc, 0)
        assertEquals(listOf("Alpha", "Gamma", "Beta"), songs.titles)
    }

    @Test
    fun renameWritesTheTitleAndAFileNameToTheStoreAndTheListReloads() {
        val file = song(music, "Alpha")
        val (main, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 1 }
        var renamed: MusicItem? = null
        // The popup is built and driven directly, and the listener captures the renamed item the
        // popup reports.
        PopupMoreMusicItem(main, null, object : PopupMoreMusicItem.PopUpMoreSongListener {
            override fun onSongRenamed(musicItem: MusicItem?) { renamed = musicItem }
            override fun onSongDeleted(musicItem: MusicItem?) {}
        }).onMenuItemSelected(songs.musicItems[0], songs.musicItems, RoboMenuItem(R.id.popmore_renaming))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edt_dialog_newname).setText("Morning")
        dialog.findViewById<View>(R.id.btnOk).performClick()

        assertEquals("Morning", renamed!!.title)
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("title", "_display_name"),
            "_data = ?", arrayOf(file.path), null)!!.use {
            it.moveToFirst()
            // The title and the display name both change, and the display name keeps the file's
            // .wav extension.
            assertEquals(listOf("Morning", "Morning.wav"), listOf(it.getString(0), it.getString(1)))
        }
        // The list picks up the new title only after a reload, so it is waited for.
        settle { songs.titles == listOf("Morning") }
    }

    @Test
    fun deleteAsksTheSystemAndOnItsConsentTheSongLeavesStoreListAndPlaylists() {
        val gone = song(music, "Alpha")
        song(music, "Beta")
        val (main, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 2 }
        val favorites = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "DEFAULT_FAVORITE"))
        // Position 0 is Alpha, since the list is in title order; it is the song deleted below.
        favorites.addOrUpdateSong(songs.musicItems[0])

        songs.row(0).findViewById<View>(R.id.btn_more_album).performClick()
        settle { songs.bottomSheet?.view != null }
        songs.bottomSheet!!.requireView().findViewById<View>(R.id.btn_delete).performClick()
        // until the user consents the song stays in its playlists
        assertEquals(1, favorites.getSongs().size)
        // The delete goes through an intent-sender request, and its request code is needed to
        // deliver the result.
        val request = shadowOf(main).lastIntentSenderRequest
        // Stands in for the user's consent: the store carries out the delete request the app
        // started.
        FolderMediaStoreProvider.confirmDeleteRequest(app, shadowOf(app).nextStartedActivity)
        // onActivityResult is protected, so it is called by reflection with the request's code and
        // RESULT_OK.
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, main, "onActivityResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK),
            ClassParameter.from(Intent::class.java, null))

        // Only after consent is the file gone, the song out of the list and its playlist entry
        // removed.
        assertFalse(gone.exists())
        settle { songs.titles == listOf("Beta") }
        assertEquals(emptyList<MusicItem>(), favorites.getSongs())
    }

    @Test
    fun thePlayingMarkGoesWhenNothingPlaysAndAnEmptyTitleGetsAnEmptyScrollLabel() {
        song(music, "Alpha")
        val (_, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 1 }
        val mark = { songs.row(0).findViewById<View>(R.id.viewNowPlaying).visibility }
        // A now-playing event for the row's item shows the mark, and one with a null item hides it
        // again.
        EventBus.getDefault().post(NowPlayingEvent(songs.musicAdapter!!.musicItems[0], null))
        settle { mark() == View.VISIBLE }
        EventBus.getDefault().post(NowPlayingEvent(null, null))
        settle { mark() == View.INVISIBLE }
        // With an empty title, the fast-scroll section label is an empty string, and getting it
        // does not fail.
        songs.musicAdapter!!.musicItems[0].title = ""
        assertEquals("", songs.musicAdapter!!.getSectionName(0))
    }

    @Test
    fun theSongSheetOpensItsAlbumArtistAndFolder() {
        song(music, "Alpha")
        val (_, songs) = songsPage()
        settle { songs.musicAdapter?.itemCount == 1 }
        // The sheet is opened again for each button, and each click's started intent is collected
        // in order.
        val started = listOf(R.id.btnGoAlbum, R.id.btnGoArtist, R.id.btnGoFolder).map { button ->
            songs.row(0).findViewById<View>(R.id.btn_more_album).performClick()
            settle { songs.bottomSheet?.view != null }
            songs.bottomSheet!!.requireView().findViewById<View>(button).performClick()
            shadowOf(app).nextStartedActivity
        }
        // Each button starts an activity whose extras hold exactly one key naming what it opens.
        assertEquals(listOf("data_album", "data_artist", "data_goto_folder"), started.map { it.extras!!.keySet().single() })
        // The folder intent opens the preview, which lists the one song and takes its title from
        // the folder's name.
        val preview = launch(ActivityListPreview::class.java, started[2])
        settle { preview.songAdapter().itemCount == 1 }
        assertEquals("Music", preview.findViewById<TextView>(R.id.tvPreviewTitle).text)
    }

    @Test
    fun listPreviewOfAnAlbumListsItsSongsAndSorts() {
        val alpha = song(music, "Alpha")
        song(music, "Beta")
        // Gamma lies in another folder and must not appear in the album's list.
        song(folder.newFolder("Other"), "Gamma")
        // The album id is read from the store's row for Alpha, so the preview asks for the same
        // album the store reports.
        val album = item(alpha)
        val intent = Intent(app, ActivityListPreview::class.java)
            .putExtra("data_album", AlbumItem(album.albumId, album.album, null, null, 0, Uri.EMPTY))
        val preview = launch(ActivityListPreview::class.java, intent)
        settle { preview.songAdapter().itemCount == 2 }
        assertEquals(listOf("Alpha", "Beta"), preview.songAdapter().musicItems.map { it.title })

        preview.findViewById<View>(R.id.btnSortPreview).performClick()
        // The preview's sort menu is a private field, so it is read by reflection and its
        // descending item is picked.
        ReflectionHelpers.getField<PopupMenu>(preview, "sortMenu").menu.performIdentifierAction(R.id.order_desc, 0)
        assertEquals(listOf("Beta", "Alpha"), preview.songAdapter().musicItems.map { it.title })
        // The count label still reads two songs after sorting.
        assertEquals("2 ${app.getString(R.string.txt_songs)}", preview.findViewById<TextView>(R.id.tvPreviewCount).text)
    }

    /**
     * Casts the preview list's adapter, and throws if that list uses a different adapter type.
     */
    private fun ActivityListPreview.songAdapter() =
        findViewById<RecyclerView>(R.id.rvListPreview).adapter as MusicRcvAdapter
}
