/*
 * Checks the video browsing screens against videos written into the temporary media folder: the
 * All list with its sort menu and layout switch, a folder opening its preview, Favorites filled
 * from the more-sheet, deletion through the system's delete confirmation, a rebuilt video tab, and
 * hiding a folder. Each test starts from the three files written in videos(), hosts one fragment
 * through host(), drives it with clicks, and then reads the adapter's listVideo or the intents
 * Robolectric recorded. pickSort and openSheet wrap the popup menu and the bottom sheet, so a test
 * only names a menu id or a row title. Clicks post their work, so idle() or waitUntil must run
 * before results are read.
 */
package com.lanbefen.musicvideoplayer.video

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.view.activity.hiden_folder.ActivityHideFolder
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreVideo
import com.lanbefen.musicvideoplayer.widget.SwipeViewPager
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.VideoManagerFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.favorite.FavoriteVideoFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.folder.FolderVideoFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.list.ListVideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

/** J13: the All, Folders and Favorites pages, the video sheet and hiding video folders. */
@RunWith(RobolectricTestRunner::class)
class VideoListTest : VideoTestBase() {

    @Before
    fun videos() {
        // The durations 1000, 3000 and 2000 ms differ from the title order, so a duration sort
        // gives a visibly different list. The lowercase "alpha" shows whether title order is
        // case-sensitive.
        file("Movies", "Beta.mp4", mp4(1000))
        file("Movies", "Gamma.mp4", mp4(3000))
        file("Clips", "alpha.mp4", mp4(2000))
    }

    /**
     * The list is still filling when host returns, so this waits for all three rows before any
     * test reads titles.
     */
    private fun allVideos(): ListVideoFragment = host(ListVideoFragment()).also { f ->
        waitUntil("the videos are listed") { titles(f).size == 3 }
    }

    /**
     * Clicking the sort button opens a popup whose content is a ListView of MenuItems, which
     * Robolectric exposes as latestPopupWindow.
     */
    private fun pickSort(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(R.id.btnSortVideo).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // The entry is found by menu id, not by index, so reordering the menu does not move the
        // test; first throws if the id is not in the menu.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }
        // performItemClick needs a row view, so getView builds one for the chosen position.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        // The re-sort is posted, so the looper must run before titles are read.
        idle()
    }

    private fun openSheet(fragment: Fragment, title: String): View {
        // The sheet is shown through a fragment transaction, and idle lets it commit before
        // findFragmentByTag looks it up.
        row(fragment, title).findViewById<View>(R.id.btnMore).performClick()
        idle()
        // The sheet is looked up in the fragment's parent manager under the tag
        // "BottomSheetMoreVideo"; the cast throws if no sheet is showing.
        return (fragment.parentFragmentManager.findFragmentByTag("BottomSheetMoreVideo") as BottomSheetMoreVideo).requireView()
    }

    @Test
    fun videosAreListedByTitleThenSortedFromTheMenu() {
        val fragment = allVideos()
        // String order is case-sensitive: capitals first
        assertEquals(listOf("Beta", "Gamma", "alpha"), titles(fragment))
        // The count label is the number, a space, and then the txt_title_video string.
        assertEquals("3 " + app.getString(R.string.txt_title_video),
            fragment.requireView().findViewById<TextView>(R.id.tvCountVideo).text.toString())
        // By duration, longest first: Gamma 3000, alpha 2000, Beta 1000.
        pickSort(fragment, R.id.menuSortByDuration)
        assertEquals(listOf("Gamma", "alpha", "Beta"), titles(fragment))
        pickSort(fragment, R.id.menuSortByAscA)
        assertEquals(listOf("Beta", "alpha", "Gamma"), titles(fragment))

        // One click on the layout button must leave a non-grid layout manager, and the adapter's
        // gridLayout flag must agree with it.
        fragment.requireView().findViewById<View>(R.id.btnChangeLayoutManager).performClick()
        assertFalse(list(fragment).layoutManager is GridLayoutManager)
        assertFalse((list(fragment).adapter as VideoRcvAdapter).gridLayout)
    }

    @Test
    fun openingAFolderShowsItsVideos() {
        val fragment = host(FolderVideoFragment())
        val rv = fragment.requireView().findViewById<RecyclerView>(R.id.rvFolderDirectory)
        // Two folders are expected: Movies holds Beta and Gamma, and Clips holds alpha.
        waitUntil("the folders are listed") { rv.adapter!!.itemCount == 2 }
        row(rv, "Movies", R.id.tvFolderName).performClick()
        // nextStartedActivity hands back the intent the row click recorded; no activity is really
        // launched.
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(ActivityListPreview::class.java.name, started.component!!.className)
        val folderItem = started.getParcelableExtra<FolderItem>("DATA_FOLDER_VIDEO")!!
        // Movies holds two files, so fileCount is 2. folderPath is the absolute path under this
        // test's temporary root.
        assertEquals(2, folderItem.fileCount)
        assertEquals(folder.root.resolve("Movies").path, folderItem.folderPath)
    }

    @Test
    fun favoriteAddedFromTheSheetIsListedAndRemovedAgain() {
        val all = allVideos()
        // The sheet's btnAddSongToPlaylist button marks Gamma as a favorite. A freshly hosted
        // Favorites page then reads it back.
        openSheet(all, "Gamma").findViewById<Button>(R.id.btnAddSongToPlaylist).performClick()
        val favorites = host(FavoriteVideoFragment())
        assertEquals(listOf("Gamma"), titles(favorites))

        val sheet = openSheet(favorites, "Gamma")
        // On the Favorites page, the same delete button reads txt_remove_from_playlist and takes
        // the video off the favorites, not off the disk.
        assertEquals(app.getString(R.string.txt_remove_from_playlist), sheet.findViewById<Button>(R.id.btnDelete).text)
        sheet.findViewById<Button>(R.id.btnDelete).performClick()
        idle()
        assertTrue(titles(favorites).isEmpty())
        assertEquals(View.VISIBLE, favorites.requireView().findViewById<View>(R.id.emptyView).visibility)
        // The database check uses the VideoItem taken from the All list, which the adapter still
        // holds.
        assertFalse(FavoriteVideoDatabase(FavoriteVideoSqLiteHelperDatabase(app)).isFavoriteVideo(
            (list(all).adapter as VideoRcvAdapter).listVideo.first { it.title == "Gamma" }))
    }

    @Test
    fun deletedVideoGoesOnceTheSystemDialogAllows() {
        val fragment = allVideos()
        val favorites = FavoriteVideoDatabase(FavoriteVideoSqLiteHelperDatabase(app))
        val alpha = (list(fragment).adapter as VideoRcvAdapter).listVideo.first { it.title == "alpha" }
        // The video is made a favorite first, so the test can show that the favorite row outlives
        // the delete request and goes only with the file.
        favorites.insertFavoriteVideo(alpha)
        openSheet(fragment, "alpha").findViewById<Button>(R.id.btnDelete).performClick()
        // it stays a favorite until the system dialog allows the delete
        assertTrue(favorites.isFavoriteVideo(alpha))
        val activity = fragment.requireActivity()
        // The delete click asks the system for permission through an IntentSender, which
        // Robolectric records instead of showing a dialog.
        val request = shadowOf(activity).lastIntentSenderRequest
        val confirm = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        // The intent saved inside the request's PendingIntent is handed to
        // FolderMediaStoreProvider.confirmDeleteRequest, which must report one row. That happens
        // before the app hears the result.
        assertEquals(1, FolderMediaStoreProvider.confirmDeleteRequest(app, confirm))
        // Sending RESULT_OK under the request's own request code tells the activity that the user
        // allowed the delete.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(listOf("Beta", "Gamma"), titles(fragment))
        assertFalse(folder.root.resolve("Clips/alpha.mp4").exists())
        assertFalse(favorites.isFavoriteVideo(alpha))
    }

    @Test
    fun aRebuiltVideoTabShowsItsPagesAndLoadsEndingAfterTheViewWentAreDropped() {
        val manager = host(VideoManagerFragment())
        // Detaching and then attaching destroys the manager's view and builds it again. The pager
        // must still have its three pages: All, Folders and Favorites.
        manager.parentFragmentManager.beginTransaction().detach(manager).commitNow()
        manager.parentFragmentManager.beginTransaction().attach(manager).commitNow()
        assertEquals(3, manager.requireView().findViewById<SwipeViewPager>(R.id.viewPager).adapter?.count)

        val folders = host(FolderVideoFragment())
        val videos = host(ListVideoFragment())
        // With their views gone, both pages are handed load results late. The test passes when
        // neither callback nor the looper run that follows it throws.
        for (page in listOf(folders, videos)) page.parentFragmentManager.beginTransaction().detach(page).commitNow()
        folders.onVideoFoldersLoaded(arrayListOf())
        videos.onVideoListLoaded(arrayListOf())
        idle()
    }

    @Test
    fun thePlayingVideoOffersNoDelete() {
        val fragment = allVideos()
        // Adding Beta to the service's videoQueue is enough for the sheet to hide btnDelete for
        // it.
        service.videoQueue.add((list(fragment).adapter as VideoRcvAdapter).listVideo.first { it.title == "Beta" })
        assertEquals(View.GONE, openSheet(fragment, "Beta").findViewById<View>(R.id.btnDelete).visibility)
    }

    @Test
    fun hiddenVideoFolderLeavesTheList() {
        val fragment = allVideos()
        fragment.requireView().findViewById<View>(R.id.btnHideFolder).performClick()
        val intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        // The default of 1 makes a missing extra fail; 0 is the type this button sends.
        assertEquals(0, intent.getIntExtra("DATA_FOLDER_TYPE", 1))
        // The recorded intent is launched as a real ActivityHideFolder, so it carries the same
        // extras.
        val hide = launch(Robolectric.buildActivity(ActivityHideFolder::class.java, intent))
        val rv = hide.findViewById<RecyclerView>(R.id.rvHiddenFolder)
        waitUntil("the folders are listed") { rv.adapter!!.itemCount == 2 }
        row(rv, "Clips", R.id.tvFolderName).findViewById<View>(R.id.btnHide).performClick()
        hide.findViewById<View>(R.id.btnDone).performClick()
        // The reload after Done is not immediate, so this polls until only Movies' two videos are
        // left.
        waitUntil("the list reloads") { titles(fragment).size == 2 }
        assertEquals(listOf("Beta", "Gamma"), titles(fragment))
    }
}
