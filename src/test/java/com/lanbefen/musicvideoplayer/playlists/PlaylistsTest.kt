/*
 * Robolectric tests of the playlist features across screens: creating, renaming and deleting
 * playlists, adding songs from the add screen and the song sheet, the player's favorite button,
 * the most-played list and pinned shortcuts. Songs and screens are set up through
 * MediaStoreTestBase helpers. Results are checked both on screen and in each playlist's own
 * PlaylistMusicDatabase, opened by the playlist's favoriteId or by the fixed names
 * DEFAULT_FAVORITE and TABLE_MOST_PLAYING.
 */
package com.lanbefen.musicvideoplayer.playlists

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.music.PacedAudioTrack
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.baseadapter.MusicRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.SelectMusicRcvAdapter
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.AddSongToPlaylistSuccess
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.songs.MediaStoreTestBase
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.music.SongFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.playlist.PlaylistFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.playlist.handleMenuItem
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest : MediaStoreTestBase() {

    /**
     * The declared return type picks PlaylistFragment as the page taken from MainActivity.
     */
    private fun playlistsPage(): PlaylistFragment = launch(MainActivity::class.java).page()

    /**
     * single throws unless exactly one playlist has the name, so every lookup also asserts that
     * the name is unique.
     */
    private fun PlaylistFragment.named(name: String) = favoriteDao.getPlaylists().single { it.playlistName == name }

    /**
     * Titles come from the adapter's musicItems, not from laid-out rows, so rows off screen count
     * too.
     */
    private fun ActivityListPreview.titles() =
        (findViewById<RecyclerView>(R.id.rvListPreview).adapter as MusicRcvAdapter).musicItems.map { it.title }

    /**
     * Serves both the create and the rename dialog: it types into the latest dialog's edt_content
     * and presses btnOk.
     */
    private fun PlaylistFragment.nameDialog(name: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edt_content).setText(name)
        dialog.findViewById<View>(R.id.btnOk).performClick()
    }

    /** The playlist's screen once its songs (this many) are shown. */
    private fun ActivityListPreview.showing(count: Int) = apply { settle { titles().size == count } }

    /**
     * The playlist is passed as the "data_playlist" extra, and the screen is returned only after
     * it shows count songs.
     */
    private fun open(playlist: PlaylistItem, count: Int) = launch(ActivityListPreview::class.java,
        Intent(app, ActivityListPreview::class.java).putExtra("data_playlist", playlist)).showing(count)

    @Test
    fun aNewPlaylistGetsSongsThroughTheAddScreenAndOpensWithThem() {
        listOf("Alpha", "Beta", "Gamma").forEach { song(music, it) }
        val playlists = playlistsPage()
        playlists.requireView().findViewById<View>(R.id.btnCreatePlaylist).performClick()
        playlists.nameDialog("Road")

        // Confirming the name is expected to start ActivityAddSongToPlaylist, taken here as the
        // next started screen.
        val add = launchStarted() as ActivityAddSongToPlaylist
        val rows = add.findViewById<RecyclerView>(R.id.rvAddSongToFavorite)
        // Rows 0 and 2 are Alpha and Gamma, the two songs the new playlist must end up with.
        rows.row(0).performClick()
        rows.row(2).performClick()
        add.findViewById<View>(R.id.btnContinue).performClick()
        settle { add.isFinishing }

        returnTo(playlists.requireActivity())
        // songCount is read back through favoriteDao, so the add screen must have saved both picks
        // before finishing.
        assertEquals(2, playlists.named("Road").songCount)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val list = playlists.requireView().findViewById<RecyclerView>(R.id.rv_favorite)
        // The row index is looked up in the fragment's own playlists list rather than assumed.
        list.row(playlists.playlists.indexOf(playlists.playlists.single { it.playlistName == "Road" })).performClick()
        val preview = (launchStarted() as ActivityListPreview).showing(2)
        assertEquals("Road", preview.findViewById<TextView>(R.id.tvPreviewTitle).text)
        assertEquals(listOf("Alpha", "Gamma"), preview.titles())
    }

    @Test
    fun renameRefusesOnlyAnotherPlaylistsExactName() {
        val playlists = playlistsPage()
        // These playlists are added through the DAO directly, so reloadFavorites is called before
        // the fragment's list is used.
        listOf("Rock Hits", "Pop").forEach { playlists.favoriteDao.addPlaylist(it) }
        playlists.reloadFavorites()
        handleMenuItem(playlists, playlists.named("Pop"), RoboMenuItem(R.id.playlist_edit))
        // "Rock Hits" belongs to another playlist, so this rename must be refused with the
        // duplicate toast.
        playlists.nameDialog("Rock Hits")
        assertEquals(app.getString(R.string.txt_duplicate_playlist), ShadowToast.getTextOfLatestToast())
        // "Rock" is only a prefix of "Rock Hits" and is accepted; Pop is renamed in place, so the
        // last two entries read "Rock Hits", "Rock".
        playlists.nameDialog("Rock")
        assertEquals(listOf("Rock Hits", "Rock"), playlists.playlists.map { it.playlistName }.takeLast(2))
    }

    @Test
    fun deleteDropsThePlaylistAndItsSongs() {
        val playlists = playlistsPage()
        playlists.favoriteDao.addPlaylist("Road")
        val road = playlists.named("Road")
        // The song goes into the database named by road.favoriteId, the per-playlist store whose
        // file is checked after the delete.
        PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, road.favoriteId)).addOrUpdateSong(item(song(music, "Alpha")))
        handleMenuItem(playlists, road, RoboMenuItem(R.id.playList_delete))
        assertFalse(playlists.playlists.any { it.playlistName == "Road" })
        // Deleting must remove the whole database file named by favoriteId, not only the
        // playlist's entry.
        assertFalse(app.getDatabasePath(road.favoriteId).exists())
    }

    @Test
    @Config(shadows = [PacedAudioTrack::class])
    fun aSongMarkedFavoriteInThePlayerIsInFavorites() {
        song(music, "Alpha")
        val main = launch(MainActivity::class.java)
        val songs = main.page<SongFragment>()
        settle { songs.musicAdapter?.itemCount == 1 }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        songs.requireView().findViewById<RecyclerView>(R.id.rv_Song).row(0).performClick()
        val player = launchStarted() as ActivityMusicPlayer
        // The favorite button is pressed only once the service has a current item, as that is the
        // song it marks.
        settle { player.musicService?.getCurrentItem() != null }
        player.findViewById<View>(R.id.btnFavorite).performClick()

        val playlists = main.page<PlaylistFragment>()
        // Reloaded because the favorite was saved from the player screen after the fragment had
        // loaded its list.
        playlists.reloadFavorites()
        assertEquals(1, playlists.named("DEFAULT_FAVORITE").songCount)
        assertEquals(listOf("Alpha"), open(playlists.named("DEFAULT_FAVORITE"), 1).titles())
    }

    @Test
    fun mostPlayingListsTheSongsPlayedMostFirst() {
        listOf("Alpha", "Beta", "Gamma").forEach { song(music, it) }
        val main = launch(MainActivity::class.java)
        val songs = main.page<SongFragment>()
        settle { songs.musicAdapter?.itemCount == 3 }
        // Indices 1, 2, 1 play Beta twice and Gamma once; Alpha is never played, so the list holds
        // two songs with Beta first.
        listOf(1, 2, 1).forEach { songs.musicService!!.playFromList(main, songs.musicItems, it) }
        val preview = open(main.page<PlaylistFragment>().named("TABLE_MOST_PLAYING"), 2)
        assertEquals(listOf("Beta", "Gamma"), preview.titles())
    }

    @Test
    fun theAddScreenFiltersSortsAndAddsTheSelectionToAPickedPlaylist() {
        listOf("Alpha", "Beta", "Gamma").forEach { song(music, it) }
        // a success left over from before does not close the screen
        EventBus.getDefault().postSticky(AddSongToPlaylistSuccess(true))
        // ALL_SONG_DATA set to true opens the add screen over every song, with the target playlist
        // chosen later from a picker.
        val add = launch(ActivityAddSongToPlaylist::class.java,
            Intent(app, ActivityAddSongToPlaylist::class.java).putExtra("ALL_SONG_DATA", true))
        val rows = add.findViewById<RecyclerView>(R.id.rvAddSongToFavorite)
        // Alpha is selected before sorting, so the test also shows the selection survives a
        // reorder.
        rows.row(0).performClick()
        add.findViewById<View>(R.id.btnSort).performClick()
        // sortPopupMenu is a private field, so it is read by reflection and its items are fired
        // directly.
        val sort = ReflectionHelpers.getField<PopupMenu>(add, "sortPopupMenu").menu
        // Ascending, then title, then descending: the last order wins, giving Gamma, Beta, Alpha.
        sort.performIdentifierAction(R.id.order_asc, 0)
        sort.performIdentifierAction(R.id.sort_title, 0)
        sort.performIdentifierAction(R.id.order_desc, 0)
        val selectAdapter = rows.adapter as com.lanbefen.musicvideoplayer.baseadapter.SelectMusicRcvAdapter
        assertEquals(listOf("Gamma", "Beta", "Alpha"), selectAdapter.musicItems.map { it.title })
        assertEquals(listOf("Alpha"), selectAdapter.selectedItems.map { it.title })

        // "am" occurs only in Gamma, so the search list holds a single row.
        add.findViewById<EditText>(R.id.edtSearch).setText("am")
        val found = add.findViewById<RecyclerView>(R.id.rvSearchSongFavorite)
        settle { found.adapter!!.itemCount == 1 }
        found.row(0).performClick()
        // Selecting in the search list adds to the same selectedItems as the main list, so Alpha
        // stays selected beside Gamma.
        assertEquals(setOf("Alpha", "Gamma"), selectAdapter.selectedItems.map { it.title }.toSet())

        add.findViewById<View>(R.id.btnAddToPlayList).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // Picker row 0 is DEFAULT_FAVORITE here, the database checked below, and picking it closes
        // the add screen.
        picker.findViewById<RecyclerView>(R.id.rvPlaylist).row(0).performClick()
        assertTrue(add.isFinishing)
        val favorites = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "DEFAULT_FAVORITE"))
        assertEquals(setOf("Alpha", "Gamma"), favorites.getSongs().map { it.title }.toSet())
    }

    @Test
    fun songsDeletedOnTheAddScreenLeaveThePlaylistsOnlyOnceTheUserConsents() {
        song(music, "Alpha")
        val favorites = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "DEFAULT_FAVORITE"))
        val add = launch(ActivityAddSongToPlaylist::class.java,
            Intent(app, ActivityAddSongToPlaylist::class.java).putExtra("ALL_SONG_DATA", true))
        val rows = add.findViewById<RecyclerView>(R.id.rvAddSongToFavorite)
        // The song is put into favorites first so that its later removal can be observed.
        favorites.addOrUpdateSong((rows.adapter as SelectMusicRcvAdapter).musicItems[0])
        rows.row(0).performClick()
        add.findViewById<View>(R.id.btnDelete).performClick()
        // Delete asks for consent through an IntentSender; its request code is taken from the
        // shadow so a result can be fed back.
        val request = shadowOf(add).lastIntentSenderRequest
        // onActivityResult is protected, so it is called by reflection with the request's code and
        // a null data Intent.
        val result = { code: Int -> ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, add, "onActivityResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, code), ClassParameter.from(Intent::class.java, null)) }
        // Cancelling leaves the song in the playlist; only RESULT_OK removes it.
        result(Activity.RESULT_CANCELED)
        assertEquals(1, favorites.getSongs().size)
        result(Activity.RESULT_OK)
        assertEquals(0, favorites.getSongs().size)
    }

    @Test
    fun aPlaylistsSongSheetOffersRemovalFromThePlaylistButNoFileDelete() {
        val favorites = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "DEFAULT_FAVORITE"))
        favorites.addOrUpdateSong(item(song(music, "Alpha")))
        val preview = open(playlistsPage().named("DEFAULT_FAVORITE"), 1)
        preview.findViewById<RecyclerView>(R.id.rvListPreview).row(0).findViewById<View>(R.id.btn_more_album).performClick()
        // The sheet is a fragment tagged "BTSMoreSong" that is shown asynchronously, so the test
        // waits for its view.
        settle { preview.supportFragmentManager.findFragmentByTag("BTSMoreSong")?.view != null }
        val sheet = preview.supportFragmentManager.findFragmentByTag("BTSMoreSong")!!.requireView()
        // Inside a playlist the file delete is hidden and only removal from the playlist is
        // offered.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btn_delete).visibility)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.btn_delete_playlist_song).visibility)
    }

    @Test
    fun theSongSheetAddsASongOnceAndSaysWhenItIsThereAlready() {
        song(music, "Alpha")
        val songs = launch(MainActivity::class.java).page<SongFragment>()
        settle { songs.musicAdapter?.itemCount == 1 }
        // The same song is added twice through the sheet and the playlist picker.
        repeat(2) {
            songs.requireView().findViewById<RecyclerView>(R.id.rv_Song).row(0).findViewById<View>(R.id.btn_more_album).performClick()
            settle { songs.bottomSheet?.view != null }
            songs.bottomSheet!!.requireView().findViewById<View>(R.id.btn_add_to_playlist).performClick()
            ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvPlaylist).row(0).performClick()
        }
        // The second add is refused with this toast, and the database still holds one copy.
        assertEquals(app.getString(R.string.content_this_song_exits_playlist), ShadowToast.getTextOfLatestToast())
        assertEquals(1, PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "DEFAULT_FAVORITE")).getSongs().size)
    }

    @Test
    fun thePinnedShortcutOpensThePlaylist() {
        val playlists = playlistsPage()
        playlists.favoriteDao.addPlaylist("Road")
        val road = playlists.named("Road")
        PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, road.favoriteId)).addOrUpdateSong(item(song(music, "Alpha")))
        // The shortcut is keyed by favoriteId, and its intent alone must be enough to reopen the
        // playlist with its songs.
        handleMenuItem(playlists, road, RoboMenuItem(R.id.playlist_add_shortcut))
        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals(road.favoriteId, shortcut.id)
        val preview = launch(ActivityListPreview::class.java, shortcut.intent!!).showing(1)
        assertEquals(listOf("Alpha"), preview.titles())
    }
}
