/*
 * setupViews creates the daos and the adapter, wires the two buttons and calls reloadAlbums.
 * reloadAlbums reads the pinned albums at once and starts the album loader on a worker thread;
 * onAlbumsLoaded moves to the UI thread, replaces the loaded part and sorts by the stored key. The
 * sort preferences store menu item ids. Pin, hide and unhide write TABLE_ALBUM rows in the pin or
 * block database directly. A pin change reloads this list, while a hide or unhide posts
 * RefreshDataEvent, which this fragment also subscribes to.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album

import album.sort.AlbumMenuListener
import album.sort.AlbumSortComparator1
import album.sort.AlbumSortComparator10
import album.sort.AlbumSortComparator11
import album.sort.AlbumSortComparator12
import album.sort.AlbumSortComparator13
import album.sort.AlbumSortComparator2
import album.sort.AlbumSortComparator3
import album.sort.AlbumSortComparator4
import album.sort.AlbumSortComparator5
import album.sort.AlbumSortComparator6
import album.sort.AlbumSortComparator7
import album.sort.AlbumSortComparator8
import album.sort.AlbumSortComparator9
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.AlbumRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseMusicServiceConnectionFragment
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockDatabase
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockHelperDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinDaoDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnAlbumOnClickListenerCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.AlbumLoaderCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.AlbumAsyncLoader
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.adapter.AdapterUnlockAlbums
import kotlinx.android.synthetic.main.album_fragment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the pinned albums (pin database) before the albums of the album loader, both sorted by the
 * stored key and order; albums can be opened, played, pinned, hidden and unhidden.
 */
class AlbumsFragment : BaseMusicServiceConnectionFragment(), AlbumLoaderCallback, OnAlbumOnClickListenerCallback {
    /**
     * Raised by onDeleteSong to mark the list stale; this class never resets it.
     */
    var songDeleted = false
    /**
     * The elapsedRealtime of the last opened preview; 0 lets the first tap through once the device
     * has been up for more than a second.
     */
    var lastClickTime = 0L
    /**
     * Created the first time the sort menu opens, then reused; onPopupMenuItemClick reads its
     * check marks.
     */
    var sortPopupMenu: PopupMenu? = null
    lateinit var albumAdapter: AlbumRcvAdapter
    lateinit var pinDao: AppPinDaoDatabase
    lateinit var blockDao: AppBlockDatabase
    /**
     * Pinned and loaded albums are kept in separate lists, so each is sorted within itself and
     * pinned albums always come first.
     */
    val pinnedAlbums = ArrayList<AlbumItem>()
    val loadedAlbums = ArrayList<AlbumItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.album_fragment, container, false)

    override fun setupViews() {
        // Both daos are rebuilt each time the views are set up.
        pinDao = AppPinDaoDatabase(AppPinHelperDatabase(context))
        blockDao = AppBlockDatabase(AppBlockHelperDatabase(context))
        albumAdapter = AlbumRcvAdapter(context, this)
        rv_Album.setHasFixedSize(true)
        rv_Album.layoutManager = LinearLayoutManager(context)
        rv_Album.adapter = albumAdapter
        btnHideAlbum.setOnClickListener { showHiddenAlbums() }
        btnSortAlbum.setOnClickListener { showSortMenu() }
        // The first load happens as soon as the list exists.
        reloadAlbums()
    }

    /** Pinned albums are read here; the loader's albums (pinned ones left out) arrive in onAlbumsLoaded. */
    fun reloadAlbums() {
        // The pinned list is emptied and refilled on the calling thread before the loader starts.
        pinnedAlbums.clear()
        // These columns match what albumValues writes; ALBUM_THUMB holds the art Uri as a string
        // and is parsed back here.
        pinDao.helper.readableDatabase.rawQuery("SELECT * FROM TABLE_ALBUM", null).use { c ->
            while (c.moveToNext()) {
                pinnedAlbums.add(AlbumItem(c.getLong(c.getColumnIndexOrThrow("ALBUM_ID")),
                        c.getString(c.getColumnIndexOrThrow("ALBUM_NAME")),
                        c.getString(c.getColumnIndexOrThrow("ALBUM_ARTIST_NAME")),
                        c.getInt(c.getColumnIndexOrThrow("ALBUM_YEAR")),
                        c.getInt(c.getColumnIndexOrThrow("ALBUM_TRACK_COUNT")),
                        Uri.parse(c.getString(c.getColumnIndexOrThrow("ALBUM_THUMB")))))
            }
        }
        // The helper is closed after each read; later pin queries and writes reopen it.
        pinDao.helper.close()
        val loader = AlbumAsyncLoader(requireContext(), this)
        // A plain thread runs the loader, so onAlbumsLoaded arrives off the main thread.
        Thread { loader.loadInBackground() }.start()
    }

    override fun onAlbumsLoaded(albumItems: ArrayList<AlbumItem>) {
        // If the fragment is detached, activity is null and the loaded albums are dropped.
        activity?.runOnUiThread {
            // After onDestroyView the synthetic view references are gone, so a late result is
            // ignored.
            if (view == null) return@runOnUiThread
            loadedAlbums.clear()
            loadedAlbums.addAll(albumItems)
            // Every load applies the stored sort, not the current menu checks.
            showAlbums(storedComparator())
        }
    }

    /** Sorts both parts with one comparator and shows them, pinned first. */
    @SuppressLint("SetTextI18n")
    fun showAlbums(comparator: Comparator<in AlbumItem>) {
        // sortWith sorts in place and is stable, so albums that compare equal keep their loaded
        // order.
        pinnedAlbums.sortWith(comparator)
        loadedAlbums.sortWith(comparator)
        // The layout animation is loaded and scheduled again on every show, so each re-sort
        // animates.
        rv_Album.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_album)
        rv_Album.scheduleLayoutAnimation()
        albumAdapter.updateItems(pinnedAlbums, loadedAlbums)
        // For example, 2 pinned and 10 loaded albums give the text "12 " followed by
        // txt_title_album.
        val count = pinnedAlbums.size + loadedAlbums.size
        tvCountAlbum.text = "$count " + getString(R.string.txt_title_album)
        emptyView.visibility = if (count == 0) View.VISIBLE else View.GONE
    }

    /**
     * Unknown or missing ids fall back to name, ascending. For example, a stored album_sort_track
     * with album_order_desc returns AlbumSortComparator6.
     */
    private fun storedComparator(): Comparator<in AlbumItem> {
        val prefs = PreferenceUtils()
        // Descending only when the stored order is exactly album_order_desc; any other value means
        // ascending.
        val desc = prefs.getIntOrDefault("ALBUM_ORDER_BY", R.id.album_order_asc) == R.id.album_order_desc
        return when (prefs.getIntOrDefault("ALBUM_SORT_BY", R.id.album_sort_name)) {
            R.id.album_sort_artist -> if (desc) AlbumSortComparator4.INSTANCE else AlbumSortComparator3.INSTANCE
            R.id.album_sort_track -> if (desc) AlbumSortComparator6.INSTANCE else AlbumSortComparator5.INSTANCE
            else -> if (desc) AlbumSortComparator2.INSTANCE else AlbumSortComparator1.INSTANCE
        }
    }

    private fun showSortMenu() {
        // Built once: the stored choice is checked on the first open, later the menu keeps its checks.
        if (sortPopupMenu == null) {
            val menu = PopupMenu(requireActivity(), btnSortAlbum)
            menu.menuInflater.inflate(R.menu.main_popup_album, menu.menu)
            val prefs = PreferenceUtils()
            // findItem returns null for a stored id that is not in this menu, and the safe call
            // then skips it.
            menu.menu.findItem(prefs.getIntOrDefault("ALBUM_SORT_BY", R.id.album_sort_name))?.isChecked = true
            menu.menu.findItem(prefs.getIntOrDefault("ALBUM_ORDER_BY", R.id.album_order_asc))?.isChecked = true
            menu.setOnMenuItemClickListener(AlbumMenuListener(this))
            sortPopupMenu = menu
        }
        sortPopupMenu?.show()
    }

    /**
     * Lists the hidden albums from the block database, sorted by name; the selected ones can be
     * removed from it.
     */
    private fun showHiddenAlbums() {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_block_folder)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val btnUnblock = dialog.findViewById<Button>(R.id.btnUnblock)
        dialog.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.txt_blocked_album)
        btnUnblock.text = getString(R.string.txt_unblock_album)
        // The unhide button works only while some album is selected.
        val adapter = AdapterUnlockAlbums(context) { hasSelection ->
            btnUnblock.isEnabled = hasSelection
            btnUnblock.setBackgroundResource(if (hasSelection) R.drawable.background_unlock_folder else R.drawable.shape_bg_cancel)
        }
        // The list is a snapshot taken when the dialog opens.
        adapter.albums.addAll(blockDao.albums.sortedWith(AlbumSortComparator13.INSTANCE))
        // The empty text shows only when no album is hidden.
        dialog.findViewById<TextView>(R.id.tvEmpty).visibility = if (adapter.albums.isEmpty()) View.VISIBLE else View.GONE
        val rvBlock = dialog.findViewById<RecyclerView>(R.id.rvBlock)
        rvBlock.layoutManager = LinearLayoutManager(context)
        rvBlock.adapter = adapter
        dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        btnUnblock.setOnClickListener {
            // One delete per selected album, matched on its id passed as a string argument.
            val db = blockDao.helper.writableDatabase
            for (album in adapter.selectedAlbums) {
                db.delete("TABLE_ALBUM", "ALBUM_ID = ?", arrayOf(album.albumId.toString()))
            }
            dialog.dismiss()
            // Songs, artists and this list all reload without the unhidden albums' filter.
            EventBus.getDefault().post(RefreshDataEvent(true))
        }
        dialog.show()
    }

    override fun onAlbumClick(albumItem: AlbumItem, position: Int) {
        // Taps within a second of the last opened preview are ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) return
        // lastClickTime is set only after a preview opens, so ignored taps do not extend the wait.
        // For example, opening at 5000 ms ignores a tap at 5800 ms but accepts one at 6000 ms.
        startActivity(Intent(context, ActivityListPreview::class.java).putExtra("data_album", albumItem))
        lastClickTime = SystemClock.elapsedRealtime()
    }

    override fun onAlbumMoreClick(albumItem: AlbumItem, position: Int, view: View) {
        val popup = PopupMenu(requireActivity(), view)
        popup.menuInflater.inflate(R.menu.popup_more_album, popup.menu)
        // A pinned album offers unpin and cannot be hidden.
        val pinned = pinDao.isAlbumPinned(albumItem)
        popup.menu.findItem(R.id.menu_pin).title = getString(if (pinned) R.string.txt_unpin else R.string.txt_pin_album)
        popup.menu.findItem(R.id.menu_block).isVisible = !pinned
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Each play-type action loads the album's songs first and runs later; for an album
                // with no songs it does nothing. Play starts at index 0.
                R.id.menu_play -> loadAlbumSongs(albumItem) { musicService?.playFromList(requireActivity(), it, 0) }
                R.id.menu_play_next -> loadAlbumSongs(albumItem) { musicService?.enqueueNext(it) }
                R.id.menu_shuffle -> loadAlbumSongs(albumItem) { musicService?.playShuffled(it) }
                R.id.menu_add_queue -> loadAlbumSongs(albumItem) { musicService?.appendToPlaylist(it) }
                R.id.menu_share -> loadAlbumSongs(albumItem) { FileProvider().shareListMusic(requireContext(), it) }
                R.id.menu_add_to_playlist -> {
                    // The album itself is passed on, and the playlist screen receives it under
                    // ALBUM_DATA.
                    startActivity(Intent(context, ActivityAddSongToPlaylist::class.java).putExtra("ALBUM_DATA", albumItem))
                    // The transition is overridden right after startActivity, so it applies to
                    // that launch.
                    requireActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
                }
                R.id.menu_pin -> {
                    // Pin toggles: an unpin deletes the row by id, and a pin inserts the album's
                    // full row.
                    val db = pinDao.helper.writableDatabase
                    if (pinned) db.delete("TABLE_ALBUM", "ALBUM_ID = ?", arrayOf(albumItem.albumId.toString()))
                    else db.insert("TABLE_ALBUM", null, albumValues(albumItem))
                    // A reload rebuilds both parts, so the album moves between the pinned and
                    // loaded parts.
                    reloadAlbums()
                }
                R.id.menu_block -> {
                    // The hide option is not visible for pinned albums, so this menu never puts
                    // one album in both tables.
                    blockDao.helper.writableDatabase.insert("TABLE_ALBUM", null, albumValues(albumItem))
                    // Songs, artists and this list reload without the hidden album.
                    EventBus.getDefault().post(RefreshDataEvent(true))
                }
            }
            // Returning true marks every click as handled.
            true
        }
        popup.show()
    }

    /** The row both the pin and the block table hold for an album. */
    private fun albumValues(item: AlbumItem) = ContentValues().apply {
        put("ALBUM_ID", item.albumId)
        put("ALBUM_NAME", item.albumName)
        put("ALBUM_ARTIST_NAME", item.artistName)
        put("ALBUM_YEAR", item.year)
        put("ALBUM_TRACK_COUNT", item.trackCount)
        // Null art becomes the string "null" through toString; reloadAlbums parses whatever string
        // is stored.
        put("ALBUM_THUMB", item.albumArt.toString())
    }

    /** Loads the album's songs in track order off the main thread, then runs the action on it if any were found. */
    private fun loadAlbumSongs(item: AlbumItem, action: (ArrayList<MusicItem>) -> Unit) {
        // The callback arrives on the worker thread, so the action is moved to the UI thread.
        val loader = MusicAsyncLoader(requireContext(), object : SongLoaderCallback {
            override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
                activity?.runOnUiThread { if (musicItemList.isNotEmpty()) action(musicItemList) }
            }
        })
        // Songs come back in track order, so play and queue follow the album's own order.
        loader.sortOrder = MediaStore.Audio.Media.TRACK
        // The clause is added to the loader's selection; albumId is a Long, so only digits are
        // inlined. For example, album 42 adds "AND album_id = 42".
        loader.appendSelection("AND " + MediaStore.Audio.Media.ALBUM_ID + " = " + item.albumId)
        Thread { loader.loadInBackground() }.start()
    }

    override fun onMusicServiceConnected() {}

    override fun onMusicServiceDisconnected() {}

    /** Only marks the list stale; MusicFragment reloads it when the page is shown. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteSong(event: DeleteSongEvent) {
        // Being sticky, a delete posted before this fragment registered still marks it.
        songDeleted = true
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRefreshData(event: RefreshDataEvent) {
        // Sticky delivery can arrive before the views exist; the reload is skipped until they do.
        if (view != null) reloadAlbums()
    }

    companion object {
        /** The clicked item is stored; the list is re-sorted by the key and order now checked in the menu. */
        @JvmStatic
        fun onPopupMenuItemClick(fragment: AlbumsFragment, item: MenuItem) {
            // The clicked item is checked before the re-sort reads the checks.
            item.isChecked = true
            when (item.itemId) {
                // Menu item ids are stored, in the same form storedComparator reads them.
                R.id.album_sort_name, R.id.album_sort_artist, R.id.album_sort_track -> PreferenceUtils().putInt("ALBUM_SORT_BY", item.itemId)
                R.id.album_order_asc, R.id.album_order_desc -> PreferenceUtils().putInt("ALBUM_ORDER_BY", item.itemId)
                else -> return
            }
            // Without a built menu there are no checks to read, so only the preference changes.
            val menu = fragment.sortPopupMenu?.menu ?: return
            // The checks are read instead of the preferences. For example, with artist and desc
            // checked the list is shown with AlbumSortComparator10.
            val desc = menu.findItem(R.id.album_order_desc).isChecked
            fragment.showAlbums(when {
                menu.findItem(R.id.album_sort_artist).isChecked -> if (desc) AlbumSortComparator10.INSTANCE else AlbumSortComparator9.INSTANCE
                menu.findItem(R.id.album_sort_track).isChecked -> if (desc) AlbumSortComparator12.INSTANCE else AlbumSortComparator11.INSTANCE
                else -> if (desc) AlbumSortComparator8.INSTANCE else AlbumSortComparator7.INSTANCE
            })
        }

        /**
         * Null names count as empty and case is ignored, so "abba" sorts before "Beatles".
         */
        private fun byName(a: AlbumItem, b: AlbumItem) = (a.albumName ?: "").compareTo(b.albumName ?: "", true)

        private fun byArtist(a: AlbumItem, b: AlbumItem) = (a.artistName ?: "").compareTo(b.artistName ?: "", true)

        /**
         * Compares the song counts numerically, so 3 comes before 12.
         */
        private fun byTracks(a: AlbumItem, b: AlbumItem) = a.trackCount.compareTo(b.trackCount)

        // 1..6: the stored sort applied when the albums load (name, artist, song count; asc, desc).
        @JvmStatic fun compareForAlbumSort1(a: AlbumItem, b: AlbumItem) = byName(a, b)
        /**
         * Swapping the arguments reverses the order; equal albums stay equal, so the stable sort
         * keeps their relative order.
         */
        @JvmStatic fun compareForAlbumSort2(a: AlbumItem, b: AlbumItem) = byName(b, a)
        @JvmStatic fun compareForAlbumSort3(a: AlbumItem, b: AlbumItem) = byArtist(a, b)
        @JvmStatic fun compareForAlbumSort4(a: AlbumItem, b: AlbumItem) = byArtist(b, a)
        @JvmStatic fun compareForAlbumSort5(a: AlbumItem, b: AlbumItem) = byTracks(a, b)
        @JvmStatic fun compareForAlbumSort6(a: AlbumItem, b: AlbumItem) = byTracks(b, a)

        // 7..12: the same orders picked from the sort menu's checks.
        @JvmStatic fun compareForAlbumSort7(a: AlbumItem, b: AlbumItem) = byName(a, b)
        @JvmStatic fun compareForAlbumSort8(a: AlbumItem, b: AlbumItem) = byName(b, a)
        @JvmStatic fun compareForAlbumSort9(a: AlbumItem, b: AlbumItem) = byArtist(a, b)
        @JvmStatic fun compareForAlbumSort10(a: AlbumItem, b: AlbumItem) = byArtist(b, a)
        @JvmStatic fun compareForAlbumSort11(a: AlbumItem, b: AlbumItem) = byTracks(a, b)
        @JvmStatic fun compareForAlbumSort12(a: AlbumItem, b: AlbumItem) = byTracks(b, a)

        // 13: the hidden albums of the unhide dialog, by name.
        @JvmStatic fun compareForAlbumSort13(a: AlbumItem, b: AlbumItem) = byName(a, b)
    }
}
