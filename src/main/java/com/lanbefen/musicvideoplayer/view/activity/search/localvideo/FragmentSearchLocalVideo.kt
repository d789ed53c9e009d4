/*
 * Shows the local videos that match a search keyword and lets the user play or manage them. A
 * sticky KeywordSearchEvent sets the loader's query and starts a load. The loader was built with
 * this fragment as its listener, so results come back through onVideosLoaded or onEmptyQuery.
 * Those methods refill the shared videoItems list, push it to the adapter and toggle the empty
 * view. Clicking an item hands that same list and the clicked position to the video service, while
 * the more button opens a bottom sheet whose delete request goes to deleteVideo.
 */
package com.lanbefen.musicvideoplayer.view.activity.search.localvideo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseVideoServiceConnectionFragment
import com.lanbefen.musicvideoplayer.eventbus.CanShowSuggestSearchInOutEvent
import com.lanbefen.musicvideoplayer.eventbus.KeywordSearchEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteVideoCallback
import com.lanbefen.musicvideoplayer.loaderasync.SearchVideoAsyncLoader
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreVideo

import kotlinx.android.synthetic.main.search_local_video_fragment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentSearchLocalVideo : BaseVideoServiceConnectionFragment(),
    SearchVideoAsyncLoader.OnSearchVideoLoaderListener, VideoRcvAdapter.OnVideoItemClickListener {


    /**
     * Stays null until setupViews runs, so keyword events that arrive earlier do nothing because
     * of the safe calls.
     */
    private var searchLoader: SearchVideoAsyncLoader? = null
    private lateinit var videoAdapter: VideoRcvAdapter
    /**
     * The one list that the adapter shows and that onItemClick passes to the service, so a row
     * position always indexes the matching video.
     */
    private val videoItems = arrayListOf<VideoItem>()

    init {
        // Creates a thread object that is never started
        Thread()
    }

    override fun onMoreClick(video: VideoItem, position: Int) {
        val bottomSheetMoreVideo = BottomSheetMoreVideo(video,false, object : OnDeleteVideoCallback{
            override fun onVideoRemoved(videoItem: VideoItem) {

            }

            override fun onRequestDelete(videoItem: VideoItem) {
                deleteVideo(videoItem)

            }

        })
        bottomSheetMoreVideo.show(parentFragmentManager, "bottomSheetMoreVideo")
    }

    override fun onItemClick(videoItem: VideoItem, position: Int) {
        // The whole result list goes to the service with the clicked index, so playback starts at
        // that item and can move on through the rest of the results; with no bound service nothing
        // plays but the player still opens.
        videoService?.playVideoList(videoItems, position)
        openVideoPlayer()
    }


    override fun onVideosLoaded(result: ArrayList<VideoItem>) {
        videoItems.clear()
        videoItems.addAll(result)
        // The list is copied in place rather than replaced, so the adapter and videoItems keep
        // referring to the same object.
        videoAdapter.setVideos(videoItems)
        if (videoItems.size > 0) {
            emptyView.visibility = View.GONE
            // Posts false to the suggestion event when matches exist and true when none do, with 1
            // passed unchanged as the second argument.
            EventBus.getDefault().post(CanShowSuggestSearchInOutEvent(false, 1))
        } else {
            emptyView.visibility = View.VISIBLE
            EventBus.getDefault().post(CanShowSuggestSearchInOutEvent(true, 1))
        }
    }

    /**
     * Clears the results without posting the suggestion event, unlike onVideosLoaded.
     */
    override fun onEmptyQuery() {
        videoItems.clear()
        videoAdapter.setVideos(videoItems)

        if (videoItems.size > 0) {
            emptyView.visibility = View.GONE
        } else {
            emptyView.visibility = View.VISIBLE
        }
    }


    /**
     * Both the loader and the lateinit adapter must exist before a keyword event or loader
     * callback arrives; a callback that reaches videoAdapter first would throw because it is not
     * yet initialized.
     */
    override fun setupViews() {
        // Init loader
        searchLoader = SearchVideoAsyncLoader(requireContext(), this)

        // Init recycler view
        videoAdapter = VideoRcvAdapter(requireContext(), this) {
        }
        videoAdapter.gridLayout = false
        rvSearchVideo.setHasFixedSize(true)
        rvSearchVideo.layoutManager = LinearLayoutManager(requireContext())
        rvSearchVideo.adapter = videoAdapter

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.search_local_video_fragment, container, false)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onKeywordEvent(event: KeywordSearchEvent) {
        searchLoader?.query = event.keyword
        // The query must be set before the load starts, because the loader searches with whatever
        // query it holds.
        searchLoader?.loadInBackground()
    }
}
