/*
 * Shows local songs that match a search keyword and lets the user play or edit them. The keyword
 * comes from a sticky KeywordSearchEvent, and an empty query is loaded once the view exists. Both
 * requests go through the same SearchMusicAsyncLoader, whose callbacks refill musicItems and the
 * adapter, toggle the empty view and post CanShowSuggestSearchInOutEvent. musicItems is the list
 * that row positions index into for playback, so rename and delete results are written to the
 * adapter's list, and deletions to musicItems as well.
 */
package com.lanbefen.musicvideoplayer.view.activity.search.localmusic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.MusicRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseMusicServiceConnectionFragment
import com.lanbefen.musicvideoplayer.eventbus.CanShowSuggestSearchInOutEvent
import com.lanbefen.musicvideoplayer.eventbus.KeywordSearchEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnMusicItemClickListenerCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SearchLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.SearchMusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.view.dialog.PopupMoreMusicItem

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentSearchLocalMusic : BaseMusicServiceConnectionFragment(),
    SearchLoaderCallback,
    OnMusicItemClickListenerCallback {

    /**
     * Created in onCreate with this fragment as its callback, so it exists before any keyword
     * event or view setup.
     */
    var searchLoader: SearchMusicAsyncLoader? = null
    var adapter: MusicRcvAdapter? = null
    /**
     * Filled from each result set separately from the list handed to the adapter; playback reads
     * from this one.
     */
    val musicItems = ArrayList<MusicItem>()

    override fun onMoreClick(
        musicItem: MusicItem,
        position: Int,
        anchor: View
    ) {
        PopupMoreMusicItem(
            requireContext(),
            musicService,
            object : PopupMoreMusicItem.PopUpMoreSongListener {
                override fun onSongRenamed(musicItemResult: MusicItem?) {
                    // Only the title at the clicked row is replaced, then every row is rebound.
                    adapter?.let { it.musicItems[position].title = musicItemResult?.title
                        it.notifyDataSetChanged()
                    }
                }
                override fun onSongDeleted(musicItemResult: MusicItem?) {
                    // musicItems loses the song too, so row positions keep indexing it.
                    musicItemResult?.let { adapter?.removeItem(it); musicItems.remove(it) }
                }
            })
            .showPopupMoreMusicItem(
                musicItem,
                anchor
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchLoader = SearchMusicAsyncLoader(this, requireContext())
        searchLoader?.sortOrder = "title_key"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * sticky = true delivers the last posted keyword as soon as this fragment subscribes, and MAIN
     * runs the load request on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onKeywordEvent(event: KeywordSearchEvent) {
        searchLoader?.query = event.keyword
        searchLoader?.loadInBackground()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after setupViews() so the adapter exists when onSearchResultsLoaded arrives.
        searchLoader?.query = ""
        searchLoader?.loadInBackground()
    }

    override fun onMusicServiceConnected() {

    }

    override fun onMusicServiceDisconnected() {

    }

    /*Init Views*/
    override fun setupViews() {
        // The third argument is a callback taking an Int that does nothing here.
        adapter = MusicRcvAdapter(requireContext(), this, { _: Int -> })
        requireView().findViewById<RecyclerView>(R.id.rv_search).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_search).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_search).adapter = adapter
    }

    /*Update Empty View*/
    override fun onSearchQueryEmpty() {
        // The list is cleared just before the check, so the empty view always ends up visible.
        musicItems.clear()
        adapter?.setItems(musicItems)
        requireView().findViewById<TextView>(R.id.emptyView).visibility =
            if (musicItems.size > 0) View.GONE else View.VISIBLE
    }

    override fun onItemClick(musicItem: MusicItem, position: Int) {
        // position indexes musicItems, which holds the same order as the list last given to the
        // adapter.
        musicService?.playFromList(requireActivity(), musicItems, position)
    }

    override fun onSearchResultsLoaded(musicItemList: java.util.ArrayList<MusicItem>) {
        musicItems.clear()
        musicItems.addAll(musicItemList)
        adapter?.setItems(musicItemList)
        if (musicItemList.size > 0) {
            requireView().findViewById<TextView>(R.id.emptyView).visibility = View.GONE
            // Posts false when results exist and true when none do.
            EventBus.getDefault().post(CanShowSuggestSearchInOutEvent(false, 0))
        } else {
            requireView().findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
            EventBus.getDefault().post(CanShowSuggestSearchInOutEvent(true, 0))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.search_local_fragment, container, false)
    }
}
