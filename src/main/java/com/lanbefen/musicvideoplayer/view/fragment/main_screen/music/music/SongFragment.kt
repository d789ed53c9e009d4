/*
 * Lists the device's songs, sorts them by a saved field and direction, and keeps the list in step
 * with the music service and app-wide events. loadSongs runs a MusicAsyncLoader on a new thread,
 * and onSongsLoaded passes the result to the main thread. There updateSongList refills musicItems,
 * sorts it by the SONG_SORT_BY and SONG_ORDER_BY preferences and updates the count, animation and
 * empty view. musicItems is the shared state: item clicks give it to the service with a position,
 * sort menu picks re-sort it in place, and delete events remove from it. bindMusicService is
 * called in onResume and unbindMusicService in onDestroy, and the EventBus subscribers keep the
 * highlight, rows and list current.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.music

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.MusicRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragmentLoader
import com.lanbefen.musicvideoplayer.eventbus.CloseDialogEvent
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.NowPlayingEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.eventbus.RenameEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnMusicItemClickListenerCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreSong
import com.lanbefen.musicvideoplayer.view.dialog.moresong.DialogMoreSongCallback
import kotlinx.android.synthetic.main.music_fragment.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Comparator

/**
 * Serves as its own song loader callback and item click listener, so the loader and adapter report
 * back into this class.
 */
class SongFragment : BaseFragmentLoader(), SongLoaderCallback, OnMusicItemClickListenerCallback {

    /**
     * Replaced on every loadSongs call, so it only ever holds the latest loader.
     */
    lateinit var musicAsyncLoader: MusicAsyncLoader
    var musicAdapter: MusicRcvAdapter? = null
    /**
     * Latest more-options sheet; the pause, destroy and close-dialog paths dismiss it only while
     * it is visible.
     */
    var bottomSheet: BottomSheetMoreSong? = null
    lateinit var thread: Thread
    /**
     * Null until onServiceConnected runs; every use goes through ?., so clicks before binding do
     * nothing.
     */
    var musicService: MusicPlayerService? = null
    var sortPopupMenu: PopupMenu? = null
    var isSortMenuShown = false
    /**
     * The list in display order; click positions and sort menu picks both index into or reorder
     * this same list.
     */
    var musicItems = arrayListOf<MusicItem>()
    /**
     * elapsedRealtime of the last accepted item click, used for a one-second debounce.
     */
    var lastClickTime = 0L

    override fun onDestroyView() {
        super.onDestroyView()
        // The popup is anchored to this view's sort button; the next view builds its own.
        sortPopupMenu = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.music_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view always reloads rather than reusing
        // musicItems.
        loadSongs()
    }

    override fun onDestroy() {
        unbindMusicService(serviceConnection)
        super.onDestroy()

        // takeIf skips dismissing a sheet that is already hidden.
        bottomSheet?.takeIf { it.isVisible }?.dismiss()
    }

    override fun onPause() {
        super.onPause()
        bottomSheet?.takeIf { it.isVisible }?.dismiss()
    }

    override fun onResume() {
        // Binding happens before super.onResume, on every resume.
        bindMusicService(serviceConnection)
        super.onResume()
    }

    /**
     * Each call builds a new loader ordered by TITLE_KEY and starts a new thread; updateSongList's
     * comparator then overrides that order whenever the saved pair matches a known sort.
     */
    fun loadSongs() {
        musicAsyncLoader = MusicAsyncLoader(requireContext(), this)
        musicAsyncLoader.sortOrder = MediaStore.Audio.Media.TITLE_KEY
        thread = Thread { runLoaderTask() }
        thread.start()
    }

    private fun runLoaderTask() {
        // Runs synchronously on the worker thread; the fragment was passed as the
        // SongLoaderCallback, so the result comes back through onSongsLoaded.
        musicAsyncLoader.loadInBackground()
    }

    @SuppressLint("SetTextI18n")
    override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
        // The loader runs on its own thread, so the list is handed to the main thread here; with
        // no activity or view the result is dropped.
        activity?.runOnUiThread {
            if (view != null) updateSongList(musicItemList)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSongList(musicItemList: ArrayList<MusicItem>) {
        // The same list object is refilled rather than replaced.
        musicItems.clear()
        musicItems.addAll(musicItemList)
        tvCountSong.text = "${musicItemList.size} ${getString(R.string.txt_songs)}"

        // With nothing saved, the defaults give date added, ascending.
        val sortBy = preferenceUtils.getIntOrDefault("SONG_SORT_BY", R.id.sort_date_added)
        val orderBy = preferenceUtils.getIntOrDefault("SONG_ORDER_BY", R.id.sort_by_asc)

        // Example: SONG_SORT_BY = sort_title and SONG_ORDER_BY = sort_by_desc select
        // compareTitleDesc; any pair not listed gives null and the loader's order stays.
        val comparator: Comparator<MusicItem?>? = when {
            orderBy == R.id.sort_by_asc && sortBy == R.id.sort_date_added -> Comparator(::compareDateAddedAsc)
            orderBy == R.id.sort_by_desc && sortBy == R.id.sort_date_added -> Comparator(::compareDateAddedDesc)

            orderBy == R.id.sort_by_asc && sortBy == R.id.sort_title -> Comparator(::compareTitleAsc)
            orderBy == R.id.sort_by_desc && sortBy == R.id.sort_title -> Comparator(::compareTitleDesc)

            orderBy == R.id.sort_by_asc && sortBy == R.id.sort_album -> Comparator(::compareAlbumAsc)
            orderBy == R.id.sort_by_desc && sortBy == R.id.sort_album -> Comparator(::compareAlbumDesc)

            orderBy == R.id.sort_by_asc && sortBy == R.id.sort_artist -> Comparator(::compareArtistAsc)
            orderBy == R.id.sort_by_desc && sortBy == R.id.sort_artist -> Comparator(::compareArtistDesc)
            else -> null
        }
        // Each item needs a non-null value in the chosen field, since the comparators assert it
        // with !!.
        if (comparator != null) {
            musicItems.sortWith(comparator)
        }

        // The animation is scheduled before the adapter gets the items, so the new rows animate
        // in.
        scheduleListAnimation()

        musicAdapter?.setItems(musicItems)

        // The empty view follows the incoming list's size, not the adapter's.
        if (musicItemList.size > 0)
            emptyView.visibility = View.GONE
        else
            emptyView.visibility = View.VISIBLE
    }

    /**
     * Created with the fragment, so the same connection object is passed to both bind and unbind.
     */
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MusicPlayerService.MusicServiceBinder
            musicService = binder.service
            // Highlights the service's current item as soon as the binder is available.
            musicAdapter?.setSelectedItem(musicService?.getCurrentItem())
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
        }
    }

    override fun onItemClick(musicItem: MusicItem, position: Int) {
        // Example: a click at 5000 ms is accepted; one at 5800 ms is ignored (800 < 1000); one at
        // 6100 ms is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }

        // The position indexes musicItems, so the adapter must show the items in musicItems'
        // order.
        musicService?.playFromList(requireActivity(), musicItems, position)
        // Only accepted clicks move the debounce window forward.
        lastClickTime = SystemClock.elapsedRealtime()
    }

    override fun onMoreClick(musicItem: MusicItem, position: Int, view: View) {
        // The callback captures this musicItem, so each sheet acts on the song it was opened for.
        val menuItemClickCallback = object : DialogMoreSongCallback {
            override fun onPlayNext() {
                // Queues the song after the current one, then closes the sheet.
                musicService?.addNextItem(musicItem)
                bottomSheet?.dismiss()
            }

            override fun onAddToPlaylist() {

            }

            override fun onShowDetail() {

            }

            override fun onShare() {
                context?.let {
                    // Shares only when a context and a path exist; the sheet is dismissed either way.
                    musicItem.path?.let { it1 ->
                        FileProvider().shareFile(context!!, it1)
                    }
                }
                bottomSheet?.dismiss()
            }

            override fun onSetRingtone() {
                // The sheet is dismissed before the ringtone flow starts.
                bottomSheet?.dismiss()
                this@SongFragment.setRingtoneWithPermissionCheck(musicItem)
            }

            override fun onDeleted() {
                bottomSheet?.dismiss()
            }

            override fun onDeleteFromPlaylist() {
                bottomSheet?.dismiss()
            }
        }

        // A new sheet replaces the reference on every open, and it gets the service's current item
        // as of this moment.
        bottomSheet = BottomSheetMoreSong(
            requireContext(),
            musicItem,
            menuItemClickCallback,
            false,
            true,
            musicService?.getCurrentItem(),
            this@SongFragment
        )

        bottomSheet?.show(childFragmentManager, "BTSMoreSong")

    }

    override fun setupViews() {
        // The adapter's callback scrolls rv_Song to the position it reports.
        musicAdapter = MusicRcvAdapter(context, this) { rv_Song.scrollToPosition(it) }
        rv_Song.setHasFixedSize(false)
        rv_Song.layoutManager = LinearLayoutManager(context)
        rv_Song.adapter = musicAdapter

        btnSortSong.setOnClickListener {
            onSortButtonClick()
        }

        btnAddSongToPlaylist.setOnClickListener {
            onAddSongClick()
        }
    }

    private fun onSortButtonClick() {
        // The popup is built once per view; its checks come from the saved preferences only then,
        // and afterwards the menu's own checked state carries on.
        if (sortPopupMenu == null) {
            // Anchored to btnSortSong, which belongs to the current view; onDestroyView clears the
            // reference for that reason.
            sortPopupMenu = PopupMenu(requireContext(), btnSortSong)
            sortPopupMenu?.menuInflater?.inflate(R.menu.main_popup_song, sortPopupMenu?.menu)
            val currentSortMenuOrderBy = preferenceUtils.getIntOrDefault("SONG_SORT_BY", R.id.sort_date_added)
            val currentOrderMenu = preferenceUtils.getIntOrDefault("SONG_ORDER_BY", R.id.sort_by_asc)
            sortPopupMenu?.menu?.findItem(currentSortMenuOrderBy)?.isChecked = true
            sortPopupMenu?.menu?.findItem(currentOrderMenu)?.isChecked = true
            // Passing this fragment lets the companion function reach its preferences, list, popup
            // and adapter.
            sortPopupMenu?.setOnMenuItemClickListener { onSortMenuItemSelected(this, it) }
        }
        sortPopupMenu?.show()
    }

    private fun onAddSongClick() {
        val intent = Intent(context, ActivityAddSongToPlaylist::class.java)
        // Tells the target activity to work on the full song list.
        intent.putExtra("ALL_SONG_DATA", true)
        startActivity(intent)
        // Called right after startActivity so the zoom animation applies to that transition.
        requireActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
    }

    fun scheduleListAnimation() {
        // Returns without effect when the fragment is detached.
        val context = context ?: return
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_album)
        rv_Song.layoutAnimation = controller
        // The animation runs on the next layout pass, not immediately.
        rv_Song.scheduleLayoutAnimation()
    }

    /**
     * Sticky subscribers also get the last posted event at registration, always on the main
     * thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateNowPlayingStatus(event: NowPlayingEvent) {
        musicAdapter?.setSelectedItem(event.musicItem)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRename(event: RenameEvent) {
        // Only redraws the rows; the list is neither reloaded nor re-sorted.
        musicAdapter?.notifyDataSetChanged()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteChange(item: RefreshDataEvent) {
        // Each refresh starts a fresh loader thread and replaces the whole list when it returns;
        // before the view exists (a sticky event at registration) onViewCreated loads anyway.
        if (view != null) loadSongs()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onDeleteSong(item: DeleteSongEvent) {
        // The item leaves both the adapter and musicItems, so the count and click positions stay
        // in step. Without a view (a sticky event at registration) the coming load has it right.
        if (view == null) return
        // Removes the first element equal to the event's item.
        musicAdapter?.removeItem(item.musicItem)
        musicItems.remove(item.musicItem)
        tvCountSong.text = "${musicItems.size} ${getString(R.string.txt_songs)}"
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCloseDialogSong(closeDialogEvent: CloseDialogEvent) {
        bottomSheet?.takeIf { it.isVisible }?.dismiss()
    }

    companion object {
        /**
         * Example: with title and descending checked, picking sort_album saves SONG_SORT_BY =
         * sort_album; sort_by_asc is unchecked, so compareAlbumDesc is used. The order items read
         * the field items the same way.
         */
        fun onSortMenuItemSelected(fragment: SongFragment, item: MenuItem): Boolean {
            // The chosen item is checked before the other group is read, so the menu holds both
            // halves of the pair.
            item.isChecked = true
            when (item.itemId) {
                R.id.sort_date_added -> {
                    fragment.preferenceUtils.putInt("SONG_SORT_BY", R.id.sort_date_added)
                    // The !! needs the popup to exist and hold sort_by_asc; its own click listener
                    // is the caller that guarantees this.
                    if (fragment.sortPopupMenu?.menu?.findItem(R.id.sort_by_asc)?.isChecked!!) {
                        fragment.musicItems.sortWith(Comparator(::compareDateAddedAsc))
                    } else {
                        fragment.musicItems.sortWith(Comparator(::compareDateAddedDesc))
                    }
                    fragment.scheduleListAnimation()
                }

                R.id.sort_title -> {
                    fragment.preferenceUtils.putInt("SONG_SORT_BY", R.id.sort_title)
                    if (fragment.sortPopupMenu?.menu?.findItem(R.id.sort_by_asc)?.isChecked!!) {
                        fragment.musicItems.sortWith(Comparator(::compareTitleAsc))
                    } else {
                        fragment.musicItems.sortWith(Comparator(::compareTitleDesc))
                    }
                    fragment.scheduleListAnimation()
                }

                R.id.sort_album -> {
                    fragment.preferenceUtils.putInt("SONG_SORT_BY", R.id.sort_album)
                    if (fragment.sortPopupMenu?.menu?.findItem(R.id.sort_by_asc)?.isChecked!!) {
                        fragment.musicItems.sortWith(Comparator(::compareAlbumAsc))
                    } else {
                        fragment.musicItems.sortWith(Comparator(::compareAlbumDesc))
                    }
                    fragment.scheduleListAnimation()
                }

                R.id.sort_artist -> {
                    fragment.preferenceUtils.putInt("SONG_SORT_BY", R.id.sort_artist)
                    if (fragment.sortPopupMenu?.menu?.findItem(R.id.sort_by_asc)?.isChecked!!) {
                        fragment.musicItems.sortWith(Comparator(::compareArtistAsc))
                    } else {
                        fragment.musicItems.sortWith(Comparator(::compareArtistDesc))
                    }
                    fragment.scheduleListAnimation()
                }

                R.id.sort_by_asc -> {
                    fragment.preferenceUtils.putInt("SONG_ORDER_BY", R.id.sort_by_asc)
                    // If no field item is checked, nothing is sorted, but the preference is still
                    // saved and the list still animates.
                    when {
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_date_added)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareDateAddedAsc))
                        }
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_title)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareTitleAsc))
                        }
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_album)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareAlbumAsc))
                        }
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_artist)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareArtistAsc))
                        }
                    }
                    fragment.scheduleListAnimation()
                }

                R.id.sort_by_desc -> {
                    fragment.preferenceUtils.putInt("SONG_ORDER_BY", R.id.sort_by_desc)
                    when {
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_date_added)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareDateAddedDesc))
                        }
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_title)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareTitleDesc))
                        }
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_album)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareAlbumDesc))
                        }
                        fragment.sortPopupMenu?.menu?.findItem(R.id.sort_artist)?.isChecked!! -> {
                            fragment.musicItems.sortWith(Comparator(::compareArtistDesc))
                        }
                    }
                    fragment.scheduleListAnimation()
                }

                else -> return true
            }
            // The list was sorted in place, so the adapter is given the same list again.
            fragment.musicAdapter?.apply {
                this.setItems(fragment.musicItems)
            }
            return true
        }


        private fun compareDateAddedAsc(arg0: MusicItem?, arg1: MusicItem?): Int {
            // Both dates go through toInt before comparing; a null item or date on either side
            // throws.
            return arg0?.dateAdded?.toInt()?.compareTo(arg1?.dateAdded?.toInt()!!)!!
        }

        private fun compareDateAddedDesc(arg0: MusicItem?, arg1: MusicItem?): Int {
            // The descending form swaps the arguments, not the sign of the result.
            return arg1?.dateAdded?.toInt()?.compareTo(arg0?.dateAdded?.toInt()!!)!!
        }

        private fun compareTitleAsc(arg0: MusicItem?, arg1: MusicItem?): Int {
            // A null item or title on either side throws through !!.
            return arg0?.title?.compareTo(arg1?.title!!)!!
        }

        private fun compareTitleDesc(arg0: MusicItem?, arg1: MusicItem?): Int {
            return arg1?.title?.compareTo(arg0?.title!!)!!
        }

        private fun compareAlbumAsc(arg0: MusicItem?, arg1: MusicItem?): Int {
            // The same rules as the title comparators apply, with album in place of title.
            return arg0?.album?.compareTo(arg1?.album!!)!!
        }

        private fun compareAlbumDesc(arg0: MusicItem?, arg1: MusicItem?): Int {
            return arg1?.album?.compareTo(arg0?.album!!)!!
        }

        private fun compareArtistAsc(arg0: MusicItem?, arg1: MusicItem?): Int {
            // The same rules as the title comparators apply, with artist in place of title.
            return arg0?.artist?.compareTo(arg1?.artist!!)!!
        }

        private fun compareArtistDesc(arg0: MusicItem?, arg1: MusicItem?): Int {
            return arg1?.artist?.compareTo(arg0?.artist!!)!!
        }
    }

    /**
     * Sorts ascending by title: arg0's title is compared to arg1's, so "a" comes before "b".
     */
    class SongNameComparator : Comparator<MusicItem?> {
        override fun compare(arg0: MusicItem?, arg1: MusicItem?): Int {
            // If either title is null the let result is null and !! throws.
            return arg1?.title?.let { arg0?.title?.compareTo(it) }!!
        }
    }
}
