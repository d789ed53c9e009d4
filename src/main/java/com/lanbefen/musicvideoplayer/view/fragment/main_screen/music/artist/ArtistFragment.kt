/*
 * Shows the device's artists in a list, keeping pinned artists from a local pin database apart
 * from the artists that an asynchronous loader delivers. loadData refills the pinned list on the
 * calling thread and starts a background thread whose loader reports back through onArtistsLoaded.
 * onArtistsLoaded switches to the UI thread, sorts both lists by the stored sort key and order,
 * and hands them to the adapter together. The sort popup re-sorts the same two lists in place and
 * saves the choice. Each row's more menu plays, queues or shares the artist's songs through a
 * bound music service, adds a launcher shortcut, or pins or blocks the artist. Pinning, unpinning
 * and unblocking end in a fresh loadData, and blocking or unblocking also posts a RefreshDataEvent
 * on the event bus.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.artist

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ArtistRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragmentLoader
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockDatabase
import com.lanbefen.musicvideoplayer.databases.block_database.AppBlockHelperDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinDaoDatabase
import com.lanbefen.musicvideoplayer.databases.pin_database.AppPinHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnArtistOnClickListenerCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.ArtistLoaderCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.ArtistAsyncLoader
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.activity.plash_screen.PlashActivity
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.artist.adapter.AdapterUnlockArtists
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.music.SongFragment
import java.util.Collections
import kotlinx.android.synthetic.main.artist_fragment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the callback for both the artist loader and the list adapter, so loaded data and row
 * clicks both come back into this fragment.
 */
open class ArtistFragment : BaseFragmentLoader(), ArtistLoaderCallback, OnArtistOnClickListenerCallback {
    /**
     * Id of the last item tapped in a row's more menu. The song loader's callback reads it when
     * the songs arrive, so this value, not the tap itself, decides which action runs on the loaded
     * songs.
     */
    var selectedMenuItemId: Int? = null
    /**
     * Elapsed-realtime millis of the last click that opened the artist preview. It starts at 0, so
     * it can only block a click made within one second of boot.
     */
    var lastClickTime: Long = 0
    /**
     * Rebuilt on every loadData, each time with this fragment as its callback.
     */
    lateinit var loader: ArtistAsyncLoader
    /**
     * Holds the most recent background thread started by loadData.
     */
    var loaderThread: Thread? = null
    lateinit var artistAdapter: ArtistRcvAdapter
    /**
     * Stays null until setupViews creates it, and loadData and the more menu skip all pin work
     * while it is null.
     */
    var dbPin: AppPinDaoDatabase? = null
    lateinit var appPinHelper: AppPinHelperDatabase
    lateinit var appBlockHelper: AppBlockHelperDatabase
    lateinit var appBlockDao: AppBlockDatabase
    lateinit var musicAsyncLoader: MusicAsyncLoader
    /**
     * Set only when the service connects, and every menu action that uses it does nothing while it
     * is null.
     */
    var musicService: MusicPlayerService? = null
    var songDeleted = false
    var sortPopupMenu: PopupMenu? = null

    // Pinned artists read from the pin database
    var mArtistItems = ArrayList<ArtistItem>()

    // Artists delivered by the artist loader
    var mSortedArtistItems = ArrayList<ArtistItem>()

    /**
     * Receives the binder for the bind made in setupViews. onServiceDisconnected leaves
     * musicService as it was.
     */
    val musicServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast expects MusicPlayerService's own binder type; any other binder would throw
            // ClassCastException.
            val binder = service as MusicPlayerService.MusicServiceBinder
            musicService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {}
    }

    /**
     * Inflates without attaching to the group. The widgets inside are reached through the
     * synthetic accessors in setupViews and the callbacks.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.artist_fragment, group, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The first load starts only once the view exists, because onArtistsLoaded writes into the
        // view's widgets.
        loadData()
    }

    /**
     * Opens the pin and block database helpers, binds the music service, and wires up the list,
     * the blocked-artists dialog and the sort popup. loadData and both menus rely on the fields
     * set here.
     */
    override fun setupViews() {
        appPinHelper = AppPinHelperDatabase(context)
        dbPin = AppPinDaoDatabase(appPinHelper)
        appBlockHelper = AppBlockHelperDatabase(context)
        appBlockDao = AppBlockDatabase(appBlockHelper)
        bindMusicService(musicServiceConnection)
        artistAdapter = ArtistRcvAdapter(context, this)
        rv_Artist.setHasFixedSize(true)
        rv_Artist.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv_Artist.adapter = artistAdapter
        btnHideArtist.setOnClickListener {
            val dialog = Dialog(requireActivity())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_show_block_folder)
            val window = dialog.window!!
            val attributes = window.attributes
            // Clears only the blur-behind bit from the window flags and keeps every other flag as
            // it was.
            attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.attributes = attributes
            val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
            val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
            val btnUnblock = dialog.findViewById<Button>(R.id.btnUnblock)
            val tvEmpty = dialog.findViewById<TextView>(R.id.tvEmpty)
            val rvBlock: RecyclerView = dialog.findViewById(R.id.rvBlock)
            btnUnblock.text = getString(R.string.txt_unblock_artist)
            tvTitle.text = getString(R.string.txt_blocked_artist)
            // The adapter calls back with a flag on each selection change, and the unblock
            // button's enabled state and background follow that flag.
            val adapterBlockFolder = AdapterUnlockArtists(context) { isEnable ->
                btnUnblock.isEnabled = isEnable
                btnUnblock.setBackgroundResource(if (isEnable) R.drawable.background_unlock_folder else R.drawable.shape_bg_cancel)
            }
            rvBlock.setHasFixedSize(true)
            rvBlock.layoutManager = LinearLayoutManager(context)
            rvBlock.adapter = adapterBlockFolder
            // Reads the blocked artists from the block database. With none stored, only the empty
            // text shows and the list stays blank.
            val list = appBlockDao.artists
            if (list.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
            } else {
                // Replaces the adapter's contents with the stored list before redrawing.
                adapterBlockFolder.artists.clear()
                adapterBlockFolder.artists.addAll(list)
                adapterBlockFolder.notifyDataSetChanged()
            }
            btnCancel.setOnClickListener { dialog.dismiss() }
            btnUnblock.setOnClickListener {
                val database = appBlockDao
                val listSelected = adapterBlockFolder.selectedArtists
                // Writes go through the helper's writable database, which is stored on the dao
                // before the deletes.
                database.database = database.helper.writableDatabase
                // Deletes one block row per selected artist, matched by ARTIST_ID. An empty
                // selection deletes nothing but still dismisses and reloads.
                for (i in 0 until listSelected.size) {
                    val item = listSelected[i]
                    database.database.delete("TABLE_ARTIST", "ARTIST_ID = ?", arrayOf(item.artistId.toString()))
                }
                dialog.dismiss()
                // Reloads this screen's pinned and loaded artists, then posts a refresh event on
                // the bus.
                loadData()
                EventBus.getDefault().post(RefreshDataEvent(true))
            }
            dialog.show()
        }
        btnSortArtist.setOnClickListener {
            val button = btnSortArtist
            // The popup is built once per view and cached, so the stored preferences are read only
            // on the first tap; after that the menu's own check marks carry the current choice.
            if (sortPopupMenu == null) {
                val menu = PopupMenu(requireActivity(), button)
                sortPopupMenu = menu
                val inflater = menu.menuInflater
                inflater.inflate(R.menu.main_popup_artist, sortPopupMenu?.menu)
                // The stored values are menu item ids. By default the list sorts by name in
                // ascending order.
                val sortBy = preferenceUtils.getIntOrDefault("ARTIST_SORT_BY", R.id.artist_sort_name)
                val orderBy = preferenceUtils.getIntOrDefault("ARTIST_ORDER_BY", R.id.artist_order_asc)
                sortPopupMenu?.menu?.findItem(sortBy)?.isChecked = true
                sortPopupMenu?.menu?.findItem(orderBy)?.isChecked = true
                // artist_order_asc / artist_order_desc pick the sort order, artist_sort_* the sort key
                sortPopupMenu?.setOnMenuItemClickListener { item ->
                    item.isChecked = true
                    // The tapped item is checked before this branch runs. The re-sort therefore
                    // reads the new choice for one axis and the item still checked for the other.
                    // For example, tapping artist_order_desc while artist_sort_track is checked
                    // sorts both lists by track count, largest first.
                    when (item.itemId) {
                        // In ascending order each comparator compares the first item to the
                        // second, so track counts 3 and 7 put 3 first.
                        R.id.artist_order_asc -> {
                            preferenceUtils.putInt("ARTIST_ORDER_BY", R.id.artist_order_asc)
                            // The checked sort key picks the field. If no key is checked, nothing
                            // is re-sorted, but the animation and adapter update below still run.
                            if (sortPopupMenu?.menu?.findItem(R.id.artist_sort_name)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistName?.let { item.artistName?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistName?.let { item.artistName?.compareTo(it) }!! })
                            } else if (sortPopupMenu?.menu?.findItem(R.id.artist_sort_track)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistTrack?.let { item.artistTrack?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistTrack?.let { item.artistTrack?.compareTo(it) }!! })
                            } else if (sortPopupMenu?.menu?.findItem(R.id.artist_sort_album)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistAlbum?.let { item.artistAlbum?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistAlbum?.let { item.artistAlbum?.compareTo(it) }!! })
                            }
                        }
                        // Descending order swaps the operands and compares the second item to the
                        // first, so track counts 3 and 7 put 7 first.
                        R.id.artist_order_desc -> {
                            preferenceUtils.putInt("ARTIST_ORDER_BY", R.id.artist_order_desc)
                            if (sortPopupMenu?.menu?.findItem(R.id.artist_sort_name)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistName?.let { item1.artistName?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistName?.let { item1.artistName?.compareTo(it) }!! })
                            } else if (sortPopupMenu?.menu?.findItem(R.id.artist_sort_track)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistTrack?.let { item1.artistTrack?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistTrack?.let { item1.artistTrack?.compareTo(it) }!! })
                            } else if (sortPopupMenu?.menu?.findItem(R.id.artist_sort_album)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistAlbum?.let { item1.artistAlbum?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistAlbum?.let { item1.artistAlbum?.compareTo(it) }!! })
                            }
                        }
                        // A sort-key tap sorts ascending only when artist_order_asc is checked and
                        // treats any other state as descending.
                        R.id.artist_sort_album -> {
                            preferenceUtils.putInt("ARTIST_SORT_BY", R.id.artist_sort_album)
                            if (sortPopupMenu?.menu?.findItem(R.id.artist_order_asc)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistAlbum?.let { item.artistAlbum?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistAlbum?.let { item.artistAlbum?.compareTo(it) }!! })
                            } else {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistAlbum?.let { item1.artistAlbum?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistAlbum?.let { item1.artistAlbum?.compareTo(it) }!! })
                            }
                        }
                        // Same shape as the album branch, keyed on artistName.
                        R.id.artist_sort_name -> {
                            preferenceUtils.putInt("ARTIST_SORT_BY", R.id.artist_sort_name)
                            if (sortPopupMenu?.menu?.findItem(R.id.artist_order_asc)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistName?.let { item.artistName?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistName?.let { item.artistName?.compareTo(it) }!! })
                            } else {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistName?.let { item1.artistName?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistName?.let { item1.artistName?.compareTo(it) }!! })
                            }
                        }
                        // Same shape as the album branch, keyed on artistTrack.
                        R.id.artist_sort_track -> {
                            preferenceUtils.putInt("ARTIST_SORT_BY", R.id.artist_sort_track)
                            if (sortPopupMenu?.menu?.findItem(R.id.artist_order_asc)?.isChecked!!) {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistTrack?.let { item.artistTrack?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistTrack?.let { item.artistTrack?.compareTo(it) }!! })
                            } else {
                                mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistTrack?.let { item1.artistTrack?.compareTo(it) }!! })
                                mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistTrack?.let { item1.artistTrack?.compareTo(it) }!! })
                            }
                        }
                        else -> return@setOnMenuItemClickListener true
                    }
                    // Reached only by the five sort items. The animation is scheduled before the
                    // adapter receives the re-sorted lists.
                    runLayoutAnimation()
                    // The pinned list and the loaded list go to the adapter as separate arguments.
                    artistAdapter.updateItems(mArtistItems, mSortedArtistItems)
                    true
                }
            }
            // Shows the cached popup on every tap, so its check marks carry over from earlier
            // taps.
            sortPopupMenu?.show()
        }
    }

    /**
     * Refreshes both artist lists. Pinned artists are read here on the calling thread, and the
     * rest arrive later through onArtistsLoaded. It is open so a subclass can override the
     * loading.
     */
    open fun loadData() {
        // Creates a new loader on each call, each one reporting to this fragment.
        loader = ArtistAsyncLoader(requireContext(), this)
        // If dbPin is still null, mArtistItems stays empty for this load.
        mArtistItems.clear()
        val database = dbPin
        if (database != null) {
            val list = ArrayList<ArtistItem>()
            // The readable database is stored on the dao and also used for the query.
            val sqLiteDatabase = database.helper.readableDatabase
            database.database = sqLiteDatabase
            var cursor: Cursor? = null
            try {
                cursor = sqLiteDatabase.rawQuery("SELECT * FROM TABLE_ARTIST", null)
                if (cursor != null) {
                    // Rows are read only when the cursor has any. Each row becomes one ArtistItem
                    // of id, name, album count and track count.
                    if (cursor.count > 0) {
                        while (cursor.moveToNext()) {
                            val id = cursor.getLong(cursor.getColumnIndex("ARTIST_ID"))
                            val name = cursor.getString(cursor.getColumnIndex("ARTIST_NAME"))
                            val albumCount = cursor.getInt(cursor.getColumnIndex("ARTIST_ALBUM_COUNT"))
                            val trackCount = cursor.getInt(cursor.getColumnIndex("ARTIST_TRACK_COUNT"))
                            list.add(ArtistItem(id, name, albumCount, trackCount))
                        }
                    }
                    // Closes the cursor and the helper right after reading. The finally block
                    // still closes the cursor if reading throws.
                    cursor.close()
                    database.helper.close()
                }
            } finally {
                cursor?.close()
            }
            // Rows are first collected in a local list, so if reading throws, mArtistItems gains
            // nothing.
            mArtistItems.addAll(list)
        }
        // The loaded list is emptied here and filled again only in onArtistsLoaded.
        mSortedArtistItems.clear()
        // Runs the loader's loadInBackground on a separate thread, which is why onArtistsLoaded
        // switches to the UI thread before touching views.
        loaderThread = Thread { loader.loadInBackground() }
        loaderThread?.start()
    }

    // Loads the songs of the artist, then runs the action of the selected popup item
    fun loadMusicOfArtist(item: ArtistItem) {
        // The callback copies the delivered songs and sorts the copy by song name. It then
        // branches on selectedMenuItemId as it stands when the songs arrive.
        musicAsyncLoader = MusicAsyncLoader(requireContext(), object : SongLoaderCallback {
            override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
                val list = ArrayList<MusicItem>()
                list.addAll(musicItemList)
                Collections.sort(list, SongFragment.SongNameComparator())
                when (selectedMenuItemId) {
                    R.id.menu_play -> {
                        val service = musicService
                        if (service != null) {
                            // Starts playback at index 0, the first song in name order.
                            service.playFromList(requireActivity(), list, 0)
                        }
                    }
                    R.id.menu_play_next -> {
                        // These branches act only while the fragment has a context and the service
                        // is bound; otherwise the loaded songs go unused.
                        if (context != null) {
                            musicService?.enqueueNext(list)
                        }
                    }
                    R.id.menu_shuffle -> {
                        if (context != null) {
                            musicService?.playShuffled(list)
                        }
                    }
                    R.id.menu_add_queue -> {
                        if (context != null) {
                            musicService?.appendToPlaylist(list)
                        }
                    }
                    R.id.menu_share -> {
                        // Shares the whole sorted song list through FileProvider, only while a
                        // context is available.
                        val provider = FileProvider()
                        val context = context
                        if (context != null) {
                            provider.shareListMusic(context, list)
                        }
                    }
                }
            }
        })
        // The query runs in title_key order, and the callback then re-sorts its copy with
        // SongNameComparator.
        musicAsyncLoader.sortOrder = "title_key"
        // The clause is added to the loader's own selection, which is why it starts with AND. For
        // artistId 42 it reads AND artist_id = 42.
        val selection = "AND artist_id = " + item.artistId
        musicAsyncLoader.appendSelection(selection)
        // Runs on the thread that called this method, which for the more menu is the UI thread.
        musicAsyncLoader.loadInBackground()
    }

    /**
     * Loads the layout animation again on each call and schedules it for the next layout pass of
     * rv_Artist.
     */
    fun runLayoutAnimation() {
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_album)
        rv_Artist.layoutAnimation = controller
        rv_Artist.scheduleLayoutAnimation()
    }

    /**
     * Builds a new popup on every tap and labels it by the artist's current pin state.
     */
    override fun onArtistMoreClick(artistItem: ArtistItem, position: Int, view: View) {
        val menu = PopupMenu(requireActivity(), view)
        menu.menuInflater.inflate(R.menu.popup_more_artist, menu.menu)
        val database = dbPin
        // A pinned artist gets the unpin label and loses the menu_block item, so it cannot be
        // hidden from this menu while pinned.
        if (database != null && database.isArtistPinned(artistItem)) {
            menu.menu.findItem(R.id.menu_pin).title = getString(R.string.txt_unpin)
            menu.menu.findItem(R.id.menu_block).isVisible = false
        } else {
            menu.menu.findItem(R.id.menu_block).isVisible = true
            menu.menu.findItem(R.id.menu_pin).title = getString(R.string.txt_pin_artist)
        }
        menu.setOnMenuItemClickListener { item ->
            selectedMenuItemId = item.itemId
            when (item.itemId) {
                // These five items share one song load and differ only in the action taken in
                // onSongsLoaded.
                R.id.menu_add_queue, R.id.menu_play, R.id.menu_play_next, R.id.menu_share, R.id.menu_shuffle -> loadMusicOfArtist(artistItem)
                // Builds a launcher shortcut that opens PlashActivity with the artist's id and
                // name as extras. The artist id string also serves as the shortcut id.
                R.id.menu_add_shortcut -> {
                    val context = context!!
                    val name = artistItem.artistName
                    val id = artistItem.artistId.toString()
                    val intent = Intent(context.applicationContext, PlashActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("SHORTCUT_ARTIST_ID", id)
                    intent.putExtra("SHORTCUT_ARTIST_NAME", name)
                    intent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
                    // The album art is keyed by album id: the art of one of the artist's albums.
                    val albumId = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.ALBUM_ID),
                            MediaStore.Audio.Media.ARTIST_ID + " = ?", arrayOf(id), null)?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: -1L
                    // If the query finds no row or returns null, the album id falls back to -1.
                    // For album id 7, the art uri is the albumart uri with 7 appended as the last
                    // segment.
                    val artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                    // Any exception while opening or decoding the art leaves bitmap null, and a
                    // null bitmap selects the logo fallback below.
                    var bitmap = runCatching { context.contentResolver.openInputStream(artUri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
                    // The fallback draws the logo drawable into an ARGB bitmap of the drawable's
                    // intrinsic size.
                    if (bitmap == null) {
                        val drawable = ContextCompat.getDrawable(context, R.drawable.logo)
                        bitmap = drawable?.let {
                            Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight, Bitmap.Config.ARGB_8888)
                        }
                        val canvas = bitmap?.let { Canvas(it) }
                        if (canvas != null) {
                            drawable?.setBounds(0, 0, canvas.width, canvas.height)
                            drawable?.draw(canvas)
                        }
                    }
                    // On API 26 and up, the shortcut is both added as a dynamic shortcut and
                    // offered for pinning. The API 25 check inside always passes here, so info is
                    // set before requestPinShortcut.
                    if (Build.VERSION.SDK_INT >= 26) {
                        val icon = Icon.createWithBitmap(bitmap)
                        var info: ShortcutInfo? = null
                        if (Build.VERSION.SDK_INT >= 25) {
                            info = ShortcutInfo.Builder(context, id).setShortLabel(name).setLongLabel(name).setIcon(icon)
                                    .setIntent(intent).build()
                            context.getSystemService(ShortcutManager::class.java).addDynamicShortcuts(listOf(info))
                        }
                        if (Build.VERSION.SDK_INT >= 26) {
                            context.getSystemService(ShortcutManager::class.java).requestPinShortcut(info!!, null)
                        }
                    } else {
                        // Older launchers get the legacy install broadcast instead. It uses the
                        // logo resource rather than the album-art bitmap and asks for no
                        // duplicate.
                        val shortcutIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", intent)
                        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", name)
                        shortcutIntent.putExtra("duplicate", false)
                        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                                Intent.ShortcutIconResource.fromContext(context, R.drawable.logo))
                        context.sendBroadcast(shortcutIntent)
                    }
                }
                R.id.menu_add_to_playlist -> {
                    val intent = Intent(context, ActivityAddSongToPlaylist::class.java)
                    // Passes the whole artist item to the playlist picker.
                    intent.putExtra("ARTIST_DATA", artistItem)
                    startActivity(intent)
                    requireActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
                }
                // Removes the row at the tapped position from the adapter and records the artist
                // in the block database. It also drops the artist from the loaded list so later
                // re-sorts leave it out.
                R.id.menu_block -> {
                    val adapter = artistAdapter
                    adapter.listArtistItem.removeAt(position)
                    adapter.notifyItemRemoved(position)
                    // Rebinds the rows from position onward so that their positions stay correct
                    // after the removal.
                    adapter.notifyItemRangeChanged(position, adapter.listArtistItem.size)
                    val blockDatabase = appBlockDao
                    blockDatabase.database = blockDatabase.helper.writableDatabase
                    val values = ContentValues()
                    values.put("ARTIST_ID", artistItem.artistId)
                    values.put("ARTIST_NAME", artistItem.artistName)
                    values.put("ARTIST_ALBUM_COUNT", artistItem.artistAlbum)
                    values.put("ARTIST_TRACK_COUNT", artistItem.artistTrack)
                    blockDatabase.database.insert("TABLE_ARTIST", null, values)
                    // Removal from the loaded list matches by ArtistItem equality, not by
                    // position.
                    mSortedArtistItems.remove(artistItem)
                    // The event is posted from a new thread, but ThreadMode.MAIN subscribers such
                    // as onRefreshData still run on the main thread.
                    Thread { EventBus.getDefault().post(RefreshDataEvent(true)) }.start()
                }
                // Toggles the pin. A pinned artist's row is deleted by ARTIST_ID; otherwise a row
                // with the same four columns that loadData reads is inserted. loadData then
                // rebuilds both lists.
                R.id.menu_pin -> {
                    val pinDatabase = dbPin
                    if (pinDatabase != null && pinDatabase.isArtistPinned(artistItem)) {
                        val pinDao = dbPin
                        if (pinDao != null) {
                            pinDao.database = pinDao.helper.writableDatabase
                            pinDao.database.delete("TABLE_ARTIST", "ARTIST_ID = ?", arrayOf(artistItem.artistId.toString()))
                        }
                    } else {
                        val pinDao = dbPin
                        if (pinDao != null) {
                            pinDao.database = pinDao.helper.writableDatabase
                            val values = ContentValues()
                            values.put("ARTIST_ID", artistItem.artistId)
                            values.put("ARTIST_NAME", artistItem.artistName)
                            values.put("ARTIST_ALBUM_COUNT", artistItem.artistAlbum)
                            values.put("ARTIST_TRACK_COUNT", artistItem.artistTrack)
                            pinDao.database.insert("TABLE_ARTIST", null, values)
                        }
                    }
                    loadData()
                }
            }
            // Every item is reported as handled, including the ones that take no action.
            true
        }
        menu.show()
    }

    override fun onArtistClick(artistItem: ArtistItem, position: Int) {
        // Ignores a click that comes within 1000 ms of the last click that opened the preview. If
        // the preview opened at 5000 ms, a tap at 5600 ms gives 600, less than 1000, and is
        // dropped; a tap at 6200 ms passes.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
            return
        }
        val intent = Intent(context, ActivityListPreview::class.java)
        intent.putExtra("data_artist", artistItem)
        startActivity(intent)
        // The time is recorded after startActivity, so only a click that opened the preview starts
        // a new one-second window.
        lastClickTime = SystemClock.elapsedRealtime()
    }

    /**
     * Receives the loader's artists, possibly on the background thread, and applies them on the UI
     * thread.
     */
    @SuppressLint("SetTextI18n")
    override fun onArtistsLoaded(listArtistItem: ArrayList<ArtistItem>) {
        val activity = activity
        activity?.runOnUiThread {
            // Skips the update when the view is gone, because the synthetic widget accessors below
            // need a live view.
            if (view == null) return@runOnUiThread
            mSortedArtistItems.clear()
            mSortedArtistItems.addAll(listArtistItem)
            val size = listArtistItem.size
            // Counts pinned and loaded artists together, so 2 pinned and 10 loaded show 12.
            tvCountArtist.text = "${mArtistItems.size + size} " + getString(R.string.txt_title_artists)
            val sortBy = preferenceUtils.getIntOrDefault("ARTIST_SORT_BY", R.id.artist_sort_name)
            // If the stored order matches neither known id, both lists stay unsorted and the
            // adapter is not updated. Only the empty view below is set.
            when (preferenceUtils.getIntOrDefault("ARTIST_ORDER_BY", R.id.artist_order_asc)) {
                R.id.artist_order_asc -> {
                    // A stored key that matches none of the three known ids skips sorting but
                    // still animates and updates the adapter.
                    when (sortBy) {
                        R.id.artist_sort_album -> {
                            mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistAlbum?.let { item.artistAlbum?.compareTo(it) }!! })
                            mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistAlbum?.let { item.artistAlbum?.compareTo(it) }!! })
                        }
                        R.id.artist_sort_name -> {
                            mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistName?.let { item.artistName?.compareTo(it) }!! })
                            mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistName?.let { item.artistName?.compareTo(it) }!! })
                        }
                        R.id.artist_sort_track -> {
                            mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistTrack?.let { item.artistTrack?.compareTo(it) }!! })
                            mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item1.artistTrack?.let { item.artistTrack?.compareTo(it) }!! })
                        }
                    }
                    runLayoutAnimation()
                    artistAdapter.updateItems(mArtistItems, mSortedArtistItems)
                }
                R.id.artist_order_desc -> {
                    when (sortBy) {
                        R.id.artist_sort_album -> {
                            mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistAlbum?.let { item1.artistAlbum?.compareTo(it) }!! })
                            mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistAlbum?.let { item1.artistAlbum?.compareTo(it) }!! })
                        }
                        R.id.artist_sort_name -> {
                            mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistName?.let { item1.artistName?.compareTo(it) }!! })
                            mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistName?.let { item1.artistName?.compareTo(it) }!! })
                        }
                        R.id.artist_sort_track -> {
                            mArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistTrack?.let { item1.artistTrack?.compareTo(it) }!! })
                            mSortedArtistItems.sortWith(Comparator<ArtistItem> { item, item1 -> item.artistTrack?.let { item1.artistTrack?.compareTo(it) }!! })
                        }
                    }
                    runLayoutAnimation()
                    artistAdapter.updateItems(mArtistItems, mSortedArtistItems)
                }
            }
            // The empty view shows only when both the loaded and the pinned lists are empty.
            emptyView.visibility = if (listArtistItem.isEmpty() && mArtistItems.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * As a sticky subscriber, this method also receives the last DeleteSongEvent posted before it
     * registered, and it only sets songDeleted.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteSong(item: DeleteSongEvent) {
        songDeleted = true
    }

    /**
     * Any RefreshDataEvent delivered here reloads both lists on the main thread. As a sticky
     * subscriber, it also receives the last one posted before it registered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRefreshData(item: RefreshDataEvent) {
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The popup is anchored to this view's sort button; the next view builds its own.
        sortPopupMenu = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with bindMusicService in setupViews.
        unbindMusicService(musicServiceConnection)
    }
}
