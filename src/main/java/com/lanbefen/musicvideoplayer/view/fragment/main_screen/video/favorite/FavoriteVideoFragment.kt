/*
 * Shows the user's favourite videos, read from a local database, in a list that switches between a
 * two-column grid and a single column and can be re-sorted from a popup menu. setupViews builds
 * the database access and the adapter, and loadFavoriteVideos then fills videoList, sorts it by
 * title and hands it to the adapter along with the count label and empty view. videoList is the
 * one piece of state that playback, sorting and removal all act on, and every change to it is
 * pushed back to the adapter, so adapter positions keep indexing into it. Sticky EventBus events
 * reload the list, remove a deleted video or re-highlight the now-playing video. A callback from
 * the bottom sheet can also remove a video.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.favorite

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseVideoServiceConnectionFragment
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.DeleteVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshFavoriteVideoEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteVideoCallback
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreVideo

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteVideoFragment : BaseVideoServiceConnectionFragment(), VideoRcvAdapter.OnVideoItemClickListener {
    /**
     * Every change here is pushed to videoAdapter, so a position reported by the adapter indexes
     * straight into this list.
     */
    private val videoList: ArrayList<VideoItem> = ArrayList()
    /**
     * Set in setupViews; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var favoriteVideoSqLiteHelper: FavoriteVideoSqLiteHelperDatabase
    private lateinit var favoriteVideoDao: FavoriteVideoDatabase
    /**
     * Built on the first tap of the sort button and dropped in onDestroyView.
     */
    private var sortMenu: PopupMenu? = null
    /**
     * Null until setupViews runs, so the ?. calls before that do nothing.
     */
    private var videoAdapter: VideoRcvAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.favorite_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads favoriteVideoDao, so setupViews must already have run for this view.
        loadFavoriteVideos()
    }

    @SuppressLint("SetTextI18n")
    private fun removeVideo(video: VideoItem) {
        // Matches by videoId rather than by reference, so an item from an event or a callback
        // still finds its entry; a video that is not a favourite leaves the list as it is.
        val index = videoList.indexOfFirst { it.videoId == video.videoId }
        if (index < 0) return
        videoList.removeAt(index)
        // The list is changed first, so the count written below already excludes the removed
        // video.
        videoAdapter?.removeVideo(video)
        // Example: five favourites with one removed gives "4" followed by the localised video
        // title string.
        val updatedCount = videoList.size.toString()
        requireView().findViewById<TextView>(R.id.tvCountVideo).text =
            "$updatedCount ${getString(R.string.txt_title_video)}"
        updateEmptyView()
    }

    override fun onVideoServiceConnected() {
        // With no service bound, selectVideo receives null.
        videoAdapter?.selectVideo(videoService?.getCurrentVideo())
    }

    override fun onVideoServiceDisconnected() {
    }

    override fun onItemClick(video: VideoItem, position: Int) {
        // The service gets the whole list plus the tapped index, so playback can continue through
        // the rest of the favourites in their current display order.
        videoService?.playVideoList(videoList, position)
        openVideoPlayer()
    }

    override fun setupViews() {
        favoriteVideoSqLiteHelper = FavoriteVideoSqLiteHelperDatabase(requireContext())
        favoriteVideoDao = FavoriteVideoDatabase(favoriteVideoSqLiteHelper)
        // The trailing lambda passed to the adapter does nothing.
        videoAdapter = VideoRcvAdapter(requireContext(), this) { }
        requireView().findViewById<RecyclerView>(R.id.rvAllVideo).apply {
            setHasFixedSize(true)
            // Two columns is the starting layout; the toggle button switches between this and a
            // single vertical column.
            layoutManager = GridLayoutManager(this@FavoriteVideoFragment.context, 2)
            adapter = videoAdapter
        }
        // Both click handlers live in the companion and get the fragment passed in explicitly.
        requireView().findViewById<ImageButton>(R.id.btnChangeLayoutManager).setOnClickListener {
            onChangeLayoutManagerClick(this, it)
        }
        requireView().findViewById<ImageButton>(R.id.btnSortVideo).setOnClickListener {
            onSortButtonClick(this, it)
        }
    }

    /**
     * Being sticky, the latest DeleteVideoEvent is also delivered when the fragment registers
     * after it was posted. A repeat delivery is harmless because removeVideo ignores ids that are
     * not in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onDeleteVideo(event: DeleteVideoEvent) {
        removeVideo(event.video)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The popup is anchored to this view's sort button; the next view builds its own.
        sortMenu = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateNowPlayingStatus(event: NowPlayingEvent) {
        // The event's contents are ignored; the current video is always asked of the service.
        videoAdapter?.selectVideo(videoService?.getCurrentVideo())
    }

    @SuppressLint("SetTextI18n")
    private fun loadFavoriteVideos() {
        // Clearing first makes a reload replace the list instead of appending duplicates.
        videoList.clear()
        videoList.addAll(favoriteVideoDao.displayFavoriteVideo())
        // Every title must be non-null, because the !! operators throw otherwise. String.compareTo
        // is case-sensitive, so "Zoo" sorts before "apple". A reload always returns to title
        // ascending, whatever the sort menu shows as checked.
        videoList.sortWith { video1, video2 ->
            video1.title?.compareTo(video2?.title!!)!!
        }
        // The adapter receives this same list instance, not a copy made here.
        videoAdapter?.setVideos(videoList)
        val updatedCount = videoList.size.toString()
        requireView().findViewById<TextView>(R.id.tvCountVideo).text =
            "$updatedCount ${getString(R.string.txt_title_video)}"
        updateEmptyView()
    }

    override fun onMoreClick(video: VideoItem, position: Int) {
        val bottomSheetMoreVideoDf =
            BottomSheetMoreVideo(video, true, object : OnDeleteVideoCallback {
                override fun onVideoRemoved(video: VideoItem) {
                    removeVideo(video)
                }

                override fun onRequestDelete(video: VideoItem) {
                }
            })
        bottomSheetMoreVideoDf.show(
            parentFragmentManager,
            "BottomSheetMoreVideo"
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun refreshDataFavorite(event: RefreshFavoriteVideoEvent) {
        loadFavoriteVideos()
    }

    private fun updateEmptyView() {
        // Shown only when the list is empty and hidden otherwise; both callers run it after
        // changing videoList.
        requireView().findViewById<View>(R.id.emptyView).visibility =
            if (videoList.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private fun onSortButtonClick(fragment: FavoriteVideoFragment, view: View) {
            // The popup is built once per view and reused, so its checked items carry the
            // current sort state from one opening to the next.
            if (fragment.sortMenu == null) {
                fragment.sortMenu =
                    PopupMenu(fragment.requireContext(), fragment.requireView().findViewById(R.id.btnSortVideo))
                fragment.sortMenu?.menuInflater?.inflate(R.menu.popup_sort_video, fragment.sortMenu?.menu)
                // Menu taps are routed to sortMenuItemSelected together with the fragment that
                // owns the list.
                fragment.sortMenu?.setOnMenuItemClickListener { item ->
                    sortMenuItemSelected(fragment, item)
                }
            }
            fragment.sortMenu?.show()
        }

        private fun onChangeLayoutManagerClick(fragment: FavoriteVideoFragment, view: View) {
            // The adapter's gridLayout flag is the only record of the current layout; each branch
            // sets it to the new state.
            if (fragment.videoAdapter?.gridLayout == true) {
                fragment.requireView().findViewById<RecyclerView>(R.id.rvAllVideo).layoutManager =
                    LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)
                // The adapter is set again after the layout manager is swapped, then the flag and
                // the button icon are updated to match.
                fragment.requireView().findViewById<RecyclerView>(R.id.rvAllVideo).adapter =
                    fragment.videoAdapter
                fragment.videoAdapter?.gridLayout = false
                // After switching to a single column the button shows icon_list; after switching
                // back to the grid it shows icon_grid.
                fragment.requireView().findViewById<ImageButton>(R.id.btnChangeLayoutManager)
                    .setImageResource(R.drawable.icon_list)
            } else {
                fragment.requireView().findViewById<RecyclerView>(R.id.rvAllVideo).layoutManager =
                    GridLayoutManager(fragment.context, 2)
                fragment.requireView().findViewById<RecyclerView>(R.id.rvAllVideo).adapter =
                    fragment.videoAdapter
                fragment.videoAdapter?.gridLayout = true
                fragment.requireView().findViewById<ImageButton>(R.id.btnChangeLayoutManager)
                    .setImageResource(R.drawable.icon_grid)
            }
        }

        // Order items re-sort by the checked field; field items re-sort in the checked order.
        internal fun sortMenuItemSelected(
            fragment: FavoriteVideoFragment,
            item: MenuItem
        ): Boolean {
            // The tapped item is marked first, so the branches below read the check state with
            // this choice already applied.
            item.isChecked = true
            when (item.itemId) {
                R.id.menuSortByAscA -> {
                    // A missing menu item makes the !! throw. When no field item is checked,
                    // nothing is re-sorted, but setVideos still runs below.
                    if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByTitle)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.title?.compareTo(video2?.title!!)!!
                        }
                    } else if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByDuration)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.duration.compareTo(video2?.duration!!)
                        }
                    } else if (fragment.sortMenu?.menu?.findItem(R.id.menuSortBySize)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.size.compareTo(video2?.size!!)
                        }
                    } else if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByDate)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.dateAdded.compareTo(video2?.dateAdded!!)
                        }
                    }
                }

                // Same fields as above with the comparison reversed. Example: durations 30, 120
                // and 60 become 120, 60, 30.
                R.id.menuSortByDesA -> {
                    if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByTitle)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.title?.compareTo(video1?.title!!)!!
                        }
                    } else if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByDuration)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.duration.compareTo(video1?.duration!!)
                        }
                    } else if (fragment.sortMenu?.menu?.findItem(R.id.menuSortBySize)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.size.compareTo(video1?.size!!)
                        }
                    } else if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByDate)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.dateAdded.compareTo(video1?.dateAdded!!)
                        }
                    }
                }

                R.id.menuSortByDate -> {
                    // Any state other than ascending checked, including nothing checked, falls
                    // through to newest-first, with the larger dateAdded first.
                    if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.dateAdded.compareTo(video2?.dateAdded!!)
                        }
                    } else {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.dateAdded.compareTo(video1?.dateAdded!!)
                        }
                    }
                }

                R.id.menuSortByDuration -> {
                    // Ascending duration when the ascending item is checked, otherwise longest
                    // first.
                    if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.duration.compareTo(video2?.duration!!)
                        }
                    } else {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.duration.compareTo(video1?.duration!!)
                        }
                    }
                }

                R.id.menuSortBySize -> {
                    // Ascending size when the ascending item is checked, otherwise largest first.
                    if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.size.compareTo(video2?.size!!)
                        }
                    } else {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.size.compareTo(video1?.size!!)
                        }
                    }
                }

                R.id.menuSortByTitle -> {
                    // The title rules here match loadFavoriteVideos: titles must be non-null and
                    // compareTo is case-sensitive.
                    if (fragment.sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        fragment.videoList.sortWith { video1, video2 ->
                            video1.title?.compareTo(video2?.title!!)!!
                        }
                    } else {
                        fragment.videoList.sortWith { video1, video2 ->
                            video2.title?.compareTo(video1?.title!!)!!
                        }
                    }
                }

                else -> return true
            }
            // Pushes the re-sorted list to the adapter, so the positions later passed to
            // onItemClick follow the new order. Unrecognised items return before reaching this
            // line.
            fragment.videoAdapter?.setVideos(fragment.videoList)
            return true
        }

    }
}
