/*
 * Searches online videos for the keyword from a sticky KeywordSearchEvent and plays the chosen one
 * through a bound YoutubePlayerService. SearchUtils reports the first page through onSearchSuccess
 * and later pages through onMoreResults or onLoadMoreError. nextPage, isLoadingMore and the
 * adapter's hasMore flag together keep at most one page request in flight. Paging works by adding
 * a null placeholder row when the scroll nears the end, then removing it once a result arrives.
 * The service is bound in onResume and unbound in onStop. On Android M and later, playback also
 * needs overlay permission, so a refused item is held in pendingItem and replayed on a later
 * resume once permission is granted.
 */
package com.lanbefen.musicvideoplayer.view.activity.search.youtubesearch

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.AdapterYTSearchVideo
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.eventbus.KeywordSearchEvent
import com.lanbefen.musicvideoplayer.models.OnlineAudioExtractItem
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.OnLoadMoreCallback
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.OnSearchSuccessful
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.SearchUtils
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.search_online_fragment.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.schabi.newpipe.extractor.Page

class FragmentYoutubeSearchParser : BaseFragment(), OnSearchSuccessful, OnLoadMoreCallback,
    AdapterYTSearchVideo.OnSearchOnlineItemSelected, AdapterYTSearchVideo.OnLoadMoreListener {
    private var searchAdapter: AdapterYTSearchVideo? = null
    private var searchUtils: SearchUtils? = null
    /**
     * Paging token for the next request, passed to loadMore. It is refreshed by each new search
     * that has results and by every more-results callback.
     */
    private var nextPage: Page? = null
    /**
     * Set when a placeholder row is added and cleared by each search callback, so the scroll
     * listener cannot start a second page load while one is pending.
     */
    private var isLoadingMore = false
    private var playerService: YoutubePlayerService? = null
    /**
     * Item that could not play because overlay permission was missing; onResume retries it.
     */
    private var pendingItem: YoutubeItem? = null
    private var keyword: String = ""
    override fun onSearchSuccess(result: ArrayList<OnlineAudioExtractItem>?, page: Page?) {
        isLoadingMore = false
        if (searchAdapter != null) {
            searchAdapter?.let {
                it.items.clear()
                // The result is dereferenced with !!, so a null result throws here instead of
                // clearing the list.
                it.items.addAll(result!!)
                it.notifyDataSetChanged()
            }
        }

        setLoadingState(false)
        if (result!!.size > 0) {
            // nextPage is updated only for a non-empty first page, so an empty search leaves the
            // old token in place.
            nextPage = page
            requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT)
                .scrollToPosition(0)
        } else {
            showEmptyState()
        }
    }

    /**
     * The last row is the null placeholder added when paging started. It is removed whether or not
     * the page holds results. Example: 20 items plus the placeholder gives 21 rows, row 20 is
     * removed, then 20 more are inserted for 40.
     */
    override fun onMoreResults(result: ArrayList<OnlineAudioExtractItem>?, page: Page?) {
        isLoadingMore = false
        nextPage = page

        if (searchAdapter != null) {
            searchAdapter?.let {
                val currentPosition = it.items.size - 1
                if (it.items.size > 0) {
                    it.items.removeAt(currentPosition)
                    it.notifyItemRemoved(currentPosition)
                }

                it.items.addAll(result!!)
                it.notifyItemRangeInserted(it.items.size - result.size, result.size)
            }
        }

        // Turns paging back on so the scroll listener can ask for another page.
        searchAdapter?.hasMore = true




    }

    override fun onLoadMoreError() {
        isLoadingMore = false

        searchAdapter?.let {
            // Uses getItemCount for the index, while the guard checks items.size; both point at
            // the placeholder row as long as the adapter counts exactly its items.
            val currentPosition = it.getItemCount() - 1
            if (it.items.size > 0) {
                it.items.removeAt(currentPosition)
                it.notifyItemRemoved(currentPosition)
            }
        }

        // Turns paging back on, so scrolling to the end again retries the failed page.
        searchAdapter?.hasMore = true

    }

    override fun onSearchError(message: String?) {
        showEmptyState()
    }

    override fun onStop() {
        super.onStop()
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, for
            // example if onResume never bound it, so the exception is swallowed.
            requireContext().unbindService(youtubeConnection)
        } catch (e: Exception) {

        }


    }

    private val youtubeConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as YoutubePlayerService.YoutubeServiceBinder
            // Only the connect callback sets playerService; until it runs, playItem calls do
            // nothing because of the safe call.
            playerService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }

    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun setupViews() {


        //Init search adapter
        searchAdapter = AdapterYTSearchVideo(requireContext(), this, this)
        rvSearchVideoYT.setHasFixedSize(true)
        rvSearchVideoYT.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        rvSearchVideoYT.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as LinearLayoutManager
                if (dy > 0) {
                    val lastVisibleItem: Int = lm.findLastCompletelyVisibleItemPosition()
                    val totalItemCount: Int = searchAdapter?.getItemCount()!!
                    // Fires when the second-to-last row becomes fully visible while scrolling
                    // down: with 20 rows, at position 18.
                    if (lastVisibleItem == totalItemCount - 2) {
                        if (!isLoadingMore) {

                            searchAdapter?.let {
                                if (it.hasMore) {
                                    if (it.items != null && it.loadMoreListener != null) {
                                        // Clearing hasMore before adding the null placeholder
                                        // stops further triggers until onMoreResults or
                                        // onLoadMoreError sets it back to true.
                                        it.hasMore = false
                                        it.items.add(null)
                                        it.notifyItemInserted(it.items.size - 1)
                                        it.loadMoreListener?.onLoadMore()

                                    }
                                }
                            }



                            // Set even when the adapter starts no request, for example when
                            // hasMore is false, and in that case stays set until a search callback
                            // clears it.
                            isLoadingMore = true
                        }
                    }
                }
            }

        })
        rvSearchVideoYT.adapter = searchAdapter

        //init search utils
        searchUtils = SearchUtils(requireContext(), this, this)


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.search_online_fragment, container, false)
    }

    override fun onLoadMore() {
        searchUtils?.loadMore(requireContext(), keyword, nextPage)
    }

    override fun onItemSelected(item: OnlineAudioExtractItem?, position: Int) {
        val youtubeId = item?.url?.replace(
            "https://m.youtube.com/watch?v=",
            ""
        )?.replace("&pbj=1", "")?.replace("https://youtube.com/watch?v=", "")
            ?.replace("https://www.youtube.com/watch?v=", "")

        val youtubeItem = YoutubeItem(
            null,
            youtubeId,
            item?.url,
            item?.title,
            item?.duration,
            item?.thumbnailUrl,
            item?.author
        )
        playYoutubeItem(youtubeItem)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The pending item is not played here; the onResume that follows retries it if permission
        // has been granted.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(
                    context
                )
            ) {
                Toasty.error(
                    requireContext(),
                    getString(R.string.txt_need_popup_permission),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Binding on every resume pairs with the unbind in onStop.
        bindYoutubeService(youtubeConnection)
        // Below M, pendingItem is never set, because playYoutubeItem plays directly without a
        // permission check.
        if (pendingItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(
                context
            )
        ) {
            playYoutubeItem(pendingItem!!)
            pendingItem = null
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onKeywordEvent(event: KeywordSearchEvent) {
        keyword = event.keyword
        // The synthetic view lookup is null before the view exists, so a sticky event delivered
        // that early only stores the keyword.
        if (rvSearchVideoYT != null) {
            searchUtils?.search(requireContext(), keyword)
            setLoadingState(true)
        }
    }

    private fun playYoutubeItem(item: YoutubeItem) {
        // Overlay permission is checked only on M and later; without it the item is saved and the
        // permission dialog is shown on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            activity?.runOnUiThread {
                pendingItem = item
                showMaskPermissionDialog()
            }

        } else {
            pendingItem = null
            playerService?.playItem(item)
        }

    }

    /**
     * Hides the list and the loading view so only the empty view is visible.
     */
    private fun showEmptyState() {
        requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(R.id.loadingView).visibility =
            View.GONE
        emptyView.visibility = View.VISIBLE
    }

    private fun setLoadingState(isLoading: Boolean) {
        // Returns early while the view hierarchy is missing, since the lookups below would fail.
        if (loadingView == null) {
            return
        }
        if (isLoading) {
            requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.loadingView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.loadingView).visibility =
                View.GONE
        }

        // In both states the empty view is hidden, so an earlier empty state disappears when a new
        // search starts or results arrive.
        emptyView.visibility = View.GONE
    }
}
