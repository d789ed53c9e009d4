/*
 * Shows every video the loader finds in a RecyclerView, which starts as a two-column grid and can
 * be switched to a single-column list. setupViews starts loading on a plain thread, and
 * onVideoListLoaded puts the result into videoList on the UI thread, sorted with
 * VideoItemComparatorO. videoList is the one list everything shares: taps index into it, sorting
 * and deletes change it in place, and each change is passed back to the adapter with setVideos or
 * removeVideo. The sort popup's checked items hold the current field and direction. EventBus
 * events delete rows, move the now-playing highlight or trigger a full reload.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseVideoServiceConnectionFragment
import com.lanbefen.musicvideoplayer.eventbus.DeleteVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataFolderVideoEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteVideoCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.VideoLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.VideoAsyncLoader
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.view.activity.hiden_folder.ActivityHideFolder
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreVideo

import kotlinx.android.synthetic.main.list_video_fragment.*

import list.video.sort.VideoItemComparatorO
import list.video.sort.VideoItemComparatorP
import list.video.sort.VideoItemComparatorQ
import list.video.sort.VideoItemComparatorR
import list.video.sort.VideoItemComparatorS
import list.video.sort.VideoItemComparatorT

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment itself is the item listener for the adapter, the callback for the loader and the
 * click listener for all three buttons.
 */
class ListVideoFragment : BaseVideoServiceConnectionFragment(),

    VideoRcvAdapter.OnVideoItemClickListener,
    VideoLoaderCallback,
    View.OnClickListener
     {

    // Null until the sort button is first tapped, and null again after onDestroyView.
    private var sortMenu: PopupMenu? = null
    private var videoAdapter: VideoRcvAdapter? = null
    // Each load replaces both this loader and loaderThread with new instances.
    private var asyncLoader: VideoAsyncLoader? = null
    private var loaderThread: Thread? = null
    // This instance is cleared and refilled rather than reassigned, so sorts and deletes act on
    // the same object that gets passed to the service and the adapter.
    private var videoList = arrayListOf<VideoItem>()


    // Highlights whatever the service reports as current once it binds; if videoService is null,
    // selectVideo gets null.
    override fun onVideoServiceConnected() {
        videoAdapter?.selectVideo(videoService?.getCurrentVideo())
    }


    // position is used as an index into videoList, so the adapter's order must match videoList,
    // which setVideos(videoList) after every reorder keeps.
    override fun onItemClick(item: VideoItem, position: Int) {
        videoService?.removeFloatingWindow()
        videoService?.playVideoList(videoList, position)
        openVideoPlayer()
    }


    override fun setupViews() {


        // The adapter reports a position through videoIndexListener, and the list scrolls there.
        videoAdapter = VideoRcvAdapter(context, this, videoIndexListener = { position ->
            rvAllVideo.scrollToPosition(position)
        })
        rvAllVideo.setHasFixedSize(true)
        rvAllVideo.layoutManager = GridLayoutManager(context, 2)
        rvAllVideo.adapter = videoAdapter


        btnChangeLayoutManager.setOnClickListener(this)
        btnHideFolder.setOnClickListener(this)
        btnSortVideo.setOnClickListener(this)



        // The adapter is attached before loading starts, so the loaded result has somewhere to go.
        loaderThread = Thread { startLoading() }
        loaderThread?.start()
    }

     // Runs on loaderThread; loadInBackground works synchronously on that thread and delivers its
     // result through onVideoListLoaded.
     private fun startLoading() {
         asyncLoader = VideoAsyncLoader(requireContext(), this)
         asyncLoader?.loadInBackground()
     }


     override fun onClick(view: View?) {

         when (view?.id) {


             R.id.btnSortVideo -> {
                 // The menu is built once per view and reused, so its checked items persist and
                 // handleSortMenuItem can read the other group's choice.
                 if (sortMenu == null) {

                     sortMenu = PopupMenu(requireContext(), btnSortVideo)
                     sortMenu?.menuInflater?.inflate(R.menu.popup_sort_video, sortMenu?.menu)
                     sortMenu?.setOnMenuItemClickListener { item -> handleSortMenuItem(item) }
                 }

                 sortMenu?.show()
             }


             R.id.btnChangeLayoutManager -> {


                 // The branch is chosen by the adapter's gridLayout flag, so the flag must be
                 // updated with every layout-manager swap, as both branches do.
                 if (videoAdapter?.gridLayout == true) {

                     rvAllVideo.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                     rvAllVideo.adapter = videoAdapter
                     videoAdapter?.gridLayout = false
                     // The icon shows the mode just entered: icon_list for the list, icon_grid for
                     // the grid.
                     btnChangeLayoutManager.setImageResource(R.drawable.icon_list)

                 } else {

                    rvAllVideo.layoutManager = GridLayoutManager(context, 2)
                     rvAllVideo.adapter = videoAdapter
                     videoAdapter?.gridLayout = true
                     btnChangeLayoutManager.setImageResource(R.drawable.icon_grid)
                 }


             }


             R.id.btnHideFolder -> {

                 val intent = Intent(
                     requireContext(), ActivityHideFolder::class.java
                 )
                 // Opens ActivityHideFolder with DATA_FOLDER_TYPE set to 0 and applies the zoom
                 // animations to this transition.
                 intent.putExtra("DATA_FOLDER_TYPE", 0)
                 startActivity(intent)
                 requireActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)

             }

         }
     }


     override fun onMoreClick(item: VideoItem, position: Int) {

         // Only delete requests are acted on, through deleteVideo; onVideoRemoved is left empty.
         val moreVideo = BottomSheetMoreVideo(item, false, object : OnDeleteVideoCallback {
             override fun onVideoRemoved(videoItem: VideoItem) {
             }

             override fun onRequestDelete(videoItem: VideoItem) {
                 deleteVideo(videoItem)
             }
         })
         moreVideo.show(parentFragmentManager, "BottomSheetMoreVideo")
     }










     // The loader calls back on its background thread, so the list is rebuilt on the UI thread; if
     // the fragment is detached (activity is null) or its view is gone, the result is dropped.
     override fun onVideoListLoaded(list: ArrayList<VideoItem>) {
         activity?.runOnUiThread {
             if (view == null) return@runOnUiThread

             // With clear and addAll the instance stays the same, and a fresh load overrides any
             // order chosen in the sort menu.
             videoList.clear()
             videoList.addAll(list)

             videoList.sortWith(VideoItemComparatorO.INSTANCE)

             videoAdapter?.setVideos(videoList)
             updateEmptyState()
         }
     }

     // A load with no results changes nothing, so the previous list and empty state stay on
     // screen.
     fun onLoadEmpty() {
         //ignore....
     }


     // Because the subscription is sticky, EventBus also delivers the last posted DeleteVideoEvent
     // as soon as this subscriber registers.
     @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
     fun onDeleteVideo(event: DeleteVideoEvent) {

          // Rows are matched by videoId; if none matches, videoList is left alone but the adapter
          // is still asked to remove the video.
          val index = videoList.indexOfFirst { it.videoId == event.video.videoId }
         if (index >= 0) {
             videoList.removeAt(index)
         }
         videoAdapter?.removeVideo(event.video)
         updateEmptyState()
     }


    // The event's contents are ignored, and the highlight is taken from the service's current
    // video.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateNowPlayingStatus(event: NowPlayingEvent) {
        if (videoAdapter != null) {
            videoAdapter?.selectVideo(videoService?.getCurrentVideo())
        }
    }

    // Starts a full reload on a new thread; the result comes back through onVideoListLoaded, which
    // resets the order.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun refreshBlockVideo(event: RefreshDataFolderVideoEvent) {
        loaderThread = Thread { startLoading() }
        loaderThread?.start()
    }

    // @JvmStatic makes these comparators callable as static methods from Java.
    companion object {
        /** Title A to Z, case-sensitive as String.compareTo. */
        @JvmStatic
        fun compareVideoItemsO(o1: VideoItem, o2: VideoItem) = o1.title.compareTo(o2.title)

        /** Title Z to A. */
        @JvmStatic
        fun compareVideoItemsP(o1: VideoItem, o2: VideoItem) = o2.title.compareTo(o1.title)

        /** Shortest first. */
        @JvmStatic
        fun compareVideoItemsQ(o1: VideoItem, o2: VideoItem) = o1.duration.compareTo(o2.duration)

        /** Longest first. */
        @JvmStatic
        fun compareVideoItemsR(o1: VideoItem, o2: VideoItem) = o2.duration.compareTo(o1.duration)

        /** Smallest first. */
        @JvmStatic
        fun compareVideoItemsS(o1: VideoItem, o2: VideoItem) = o1.size.compareTo(o2.size)

        /** Largest first. */
        @JvmStatic
        fun compareVideoItemsT(o1: VideoItem, o2: VideoItem) = o2.size.compareTo(o1.size)


        // A direction item re-sorts by the checked field; a field item re-sorts in the checked direction.
        private fun ListVideoFragment.handleSortMenuItem(item: MenuItem): Boolean {

            // The tapped item is checked before the others are read, so later taps in the other
            // group see this choice.
            item.isChecked = true
            val id = item.itemId

            when (id) {
                // Example: with Size checked, tapping Ascending sorts with VideoItemComparatorS.
                // If no field item is checked, nothing is sorted, but the list is still sent to
                // the adapter.
                R.id.menuSortByAscA -> {

                    // The !! operators throw NullPointerException if the inflated menu lacks one
                    // of these item ids.
                    if (sortMenu?.menu?.findItem(R.id.menuSortByTitle)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorO.INSTANCE)
                    }
                    else if (sortMenu?.menu?.findItem(R.id.menuSortByDuration)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorQ.INSTANCE)
                    }
                    else if (sortMenu?.menu?.findItem(R.id.menuSortBySize)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorS.INSTANCE)
                    }
                    else if (sortMenu?.menu?.findItem(R.id.menuSortByDate)?.isChecked!!) {
                        // Date order uses dateAdded directly rather than a named comparator.
                        videoList.sortBy {
                            it.dateAdded
                        }
                    }



                }
                R.id.menuSortByDesA -> {
                    if (sortMenu?.menu?.findItem(R.id.menuSortByTitle)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorP.INSTANCE)
                    }
                    else if (sortMenu?.menu?.findItem(R.id.menuSortByDuration)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorR.INSTANCE)
                    }
                    else if (sortMenu?.menu?.findItem(R.id.menuSortBySize)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorT.INSTANCE)
                    }
                    else if (sortMenu?.menu?.findItem(R.id.menuSortByDate)?.isChecked!!) {
                        videoList.sortByDescending {
                            it.dateAdded
                        }
                    }



                }
                R.id.menuSortByDate -> {

                    // Any state other than Ascending being checked counts as descending.
                    if (sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        videoList.sortBy {
                            it.dateAdded
                        }
                    }
                    else {
                        videoList.sortByDescending {
                            it.dateAdded
                        }
                    }

                }
                R.id.menuSortByDuration -> {

                    if (sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorQ.INSTANCE)
                    }
                    else {
                        videoList.sortWith(VideoItemComparatorR.INSTANCE)
                    }

                }
                R.id.menuSortBySize -> {

                    if (sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorS.INSTANCE)
                    }
                    else {
                        videoList.sortWith(VideoItemComparatorT.INSTANCE)
                    }


                }
                R.id.menuSortByTitle -> {

                    if (sortMenu?.menu?.findItem(R.id.menuSortByAscA)?.isChecked!!) {
                        videoList.sortWith(VideoItemComparatorO.INSTANCE)
                    }
                    else {
                        videoList.sortWith(VideoItemComparatorP.INSTANCE)
                    }
                }
                else -> return true
            }
            // The same list, now reordered, is sent back to the adapter so the displayed order
            // matches the indexes onItemClick uses.
            videoAdapter?.setVideos(videoList)
            return true
        }
    }



     // Only calls super; nothing is refreshed when the fragment resumes.
     override fun onResume() {
         super.onResume()
     }

     override fun onDestroyView() {
         super.onDestroyView()
         // The popup is anchored to this view's sort button; the next view builds its own.
         sortMenu = null
     }

     override fun onCreateView(
         inflater: LayoutInflater,
         container: ViewGroup?,
         savedInstanceState: Bundle?
     ): View {
         // The synthetic references used above, such as rvAllVideo, btnSortVideo and emptyView,
         // resolve against this inflated view.
         return inflater.inflate(R.layout.list_video_fragment, container, false)
     }


    // For example, three videos show emptyView as GONE and set the count to 3 followed by the
    // txt_title_video string; an empty list shows emptyView and a count of 0.
    private fun updateEmptyState() {
        if (videoList.isEmpty()) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
        tvCountVideo.text = "${videoList.size} ${this@ListVideoFragment.getString(R.string.txt_title_video)}"
    }

}
