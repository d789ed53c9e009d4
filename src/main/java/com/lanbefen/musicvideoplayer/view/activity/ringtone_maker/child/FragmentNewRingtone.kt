/*
 * Lists the device's songs in a RecyclerView for the new-ringtone tab and, when a song is tapped,
 * passes it to BaseFragment's setRingtoneWithPermissionCheck. setupViews, called from
 * onViewCreated, creates the adapter and then starts MusicAsyncLoader with this fragment as its
 * SongLoaderCallback, so the results arrive in onSongsLoaded. View lookups go through viewCache,
 * which onDestroyView clears so that views from a destroyed layout are not returned after the view
 * is recreated.
 */
package com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.child

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.RingtoneRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.MusicItem

class FragmentNewRingtone : BaseFragment(), SongLoaderCallback, RingtoneRcvAdapter.OnRingtoneItemClickListener {

    private lateinit var ringtoneAdapter: RingtoneRcvAdapter
    private lateinit var musicLoader: MusicAsyncLoader
    private val viewCache = mutableMapOf<Int, View>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_ringtone_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun setupViews() {
        // The adapter must exist before the loader starts, because onSongsLoaded writes straight
        // into ringtoneAdapter.items and would fail on an uninitialized lateinit.
        ringtoneAdapter = RingtoneRcvAdapter(requireContext(), this)
        (findCachedView(R.id.rvNewRingtone) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ringtoneAdapter
        }
        musicLoader = MusicAsyncLoader(requireContext(), this)
        // Orders the songs by the MediaStore audio title_key column.
        musicLoader.sortOrder = "title_key"
        musicLoader.loadInBackground()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
        // Turns selection mode off and replaces the list wholesale. The second
        // notifyDataSetChanged redraws the list with the new items.
        ringtoneAdapter.selectionMode = false
        ringtoneAdapter.notifyDataSetChanged()
        ringtoneAdapter.items.clear()
        ringtoneAdapter.items.addAll(musicItemList)
        ringtoneAdapter.notifyDataSetChanged()
    }

    override fun onMoreClick(musicItem: MusicItem, position: Int) {
    }

    override fun onItemClick(clickFrom: Int, musicItem: MusicItem) {
        setRingtoneWithPermissionCheck(musicItem)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
    /**
     * Reads from the fragment's current view, so this returns null before onCreateView returns and
     * after onDestroyView, and nothing is cached in either case.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
