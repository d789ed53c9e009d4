/*
 * Shows a checkable list of songs from one folder, album or artist, or from the whole library, and
 * applies the chosen songs to a playlist, the play queue or a system delete. Intent extras choose
 * both the source and the action bar shown. A loader hands its list to selectMusicAdapter, which
 * owns the selection that every action reads. Typing in the search field filters that list into a
 * second adapter drawn on top of it. Toggles made in search are copied back onto the main list.
 * Sticky bus events, a finished add or the selection dialog's dismissal all end in close().
 */
package com.lanbefen.musicvideoplayer.view.activity.addmusic

import android.app.Dialog
import android.content.ContentUris
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.addmusic.comparators.MusicByTitleDescAltComparator
import app.addmusic.comparators.MusicByArtistDescAltComparator
import app.addmusic.comparators.MusicByArtistAscComparator
import app.addmusic.comparators.MusicByTitleAscAltComparator
import app.addmusic.comparators.MusicByAlbumAscComparator
import app.addmusic.comparators.MusicByAlbumAscAltComparator
import app.addmusic.comparators.MusicByTitleAscComparator
import app.addmusic.comparators.PlaylistMenuItemClickListener

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.SelectMusicFromSearchRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.SelectMusicRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.AddSongToPlaylistSuccess
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.FolderTrackLoaderAsync
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.models.FolderItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.utils.AdsInterestialUtils
import com.lanbefen.musicvideoplayer.view.dialog.DialogSelectMusic
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import es.dmoral.toasty.Toasty

import java.io.File
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the song loader callback and as the listener for both adapters and for every button, so
 * all user input funnels through the methods below.
 */
class ActivityAddSongToPlaylist : BaseActivity(),
    SongLoaderCallback,
    SelectMusicRcvAdapter.OnClickSelectSongListener,
    View.OnClickListener, SelectMusicFromSearchRcvAdapter.OnSelectSearchSongListener {
    /**
     * Holds the full song list and the selection. Search results, sorting and every action read
     * from here.
     */
    private var selectMusicAdapter: SelectMusicRcvAdapter? = null
    /**
     * Holds only the current search matches, rebuilt on each keystroke from selectMusicAdapter's
     * list.
     */
    private var searchMusicAdapter: SelectMusicFromSearchRcvAdapter? = null
    private var folderItem: FolderItem? = null
    private var albumItem: AlbumItem? = null
    private var artistItem: ArtistItem? = null
    /**
     * Target playlist. When it is set, Continue writes straight into it. When it is null, the user
     * picks a playlist in a dialog.
     */
    private var playlistItem: PlaylistItem? = null
    /**
     * True when the caller asked for the whole library. Together with a null playlistItem, it
     * switches the screen to the multi-action bar.
     */
    private var allSongData = false
    private var folderTrackLoader: FolderTrackLoaderAsync? = null
    /**
     * Mirrors the select-all checkbox icon. It is updated from the adapter's reports and flipped
     * on each checkbox click.
     */
    private var selectAllEnabled = false
    /**
     * Created on the first sort click and reused afterwards, so its checked items persist between
     * openings. onSortMenuItemClick reads its checked state.
     */
    private var sortPopupMenu: PopupMenu? = null
    /**
     * Kept so onPause can dismiss the dialog if it is still showing.
     */
    private var selectDialog: Dialog? = null
    /**
     * Scratch list that receives a copy of the adapter's songs, is sorted, and is then handed back
     * to the adapter.
     */
    private val selectedSongs = ArrayList<MusicItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The closing events below are sticky: ones left from before this screen opened must not
        // close it as soon as it registers.
        EventBus.getDefault().removeStickyEvent(AddSongToPlaylistSuccess::class.java)
        EventBus.getDefault().removeStickyEvent(RefreshDataEvent::class.java)
        // Runs after the sticky removals, so nothing stale can be delivered while the activity
        // starts up.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_song_favorite_activity)
        applyThemeOverlay(findViewById<ImageView>(R.id.imgTheme), findViewById<View>(R.id.blackTspView))

        // Each source arrives as a Parcelable extra. Absent extras stay null, and ALL_SONG_DATA
        // defaults to false.
        folderItem = intent.getParcelableExtra("FOLDER_DATA")
        albumItem = intent.getParcelableExtra("ALBUM_DATA")
        artistItem = intent.getParcelableExtra("ARTIST_DATA")
        playlistItem = intent.getParcelableExtra("PLAYLIST_ITEM")
        allSongData = intent.getBooleanExtra("ALL_SONG_DATA", false)

        // With no target playlist, library mode shows Play next, Add to playlist and Delete in
        // place of the single Continue button. Every other combination shows Continue.
        if (allSongData && playlistItem == null) {
            findViewById<Button>(R.id.btnContinue).visibility = View.GONE
            findViewById<LinearLayoutCompat>(R.id.viewMoreOption).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
            findViewById<LinearLayoutCompat>(R.id.viewMoreOption).visibility = View.GONE
        }

        // Passes this activity as the adapter's listener, so onSelectionChanged keeps the
        // select-all icon in step.
        selectMusicAdapter = SelectMusicRcvAdapter(this, this)
        findViewById<FastScrollRecyclerView>(R.id.rvAddSongToFavorite).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ActivityAddSongToPlaylist, LinearLayoutManager.VERTICAL, false)
            adapter = selectMusicAdapter
        }

        searchMusicAdapter = SelectMusicFromSearchRcvAdapter(this, this)
        findViewById<RecyclerView>(R.id.rvSearchSongFavorite).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ActivityAddSongToPlaylist, LinearLayoutManager.VERTICAL, false)
            adapter = searchMusicAdapter
        }

        when {
            // Only the first non-null source is loaded, in the order folder, album, artist.
            // Anything else falls through to the whole library.
            folderItem != null -> {
                folderItem?.let {
                    // Uses its own callback, which fills the adapter exactly as onSongsLoaded
                    // does.
                    folderTrackLoader = FolderTrackLoaderAsync(this, it.folderPath, object : SongLoaderCallback {
                        override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
                            selectMusicAdapter?.setSongs(musicItemList)
                        }
                    })
                    folderTrackLoader?.loadInBackground()
                }
            }

            albumItem != null -> {
                albumItem?.let {
                    MusicAsyncLoader(this, this).apply {
                        // Both MediaStore loaders below sort by the title_key column.
                        sortOrder = "title_key"
                        // Narrows the loader's query to one album. For example, albumId 42 appends
                        // " AND album_id = 42".
                        appendSelection(" AND album_id = ${it.albumId}")
                    }.loadInBackground()
                }
            }

            artistItem != null -> {
                artistItem?.let {
                    MusicAsyncLoader(this, this).apply {
                        sortOrder = "title_key"
                        appendSelection(" AND artist_id = ${it.artistId}")
                    }.loadInBackground()
                }
            }

            else -> {
                // No extra selection is added here, so the query returns every song the loader
                // matches.
                MusicAsyncLoader(this, this).apply {
                    sortOrder = "title_key"
                }.loadInBackground()
            }
        }

        findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Shadows the parameter with its String form, used for the checks and the matching
                // below.
                val s = s.toString()
                val songs = selectMusicAdapter?.musicItems
                val arrLocalMusic = ArrayList<MusicItem>()
                arrLocalMusic.clear()
                // A non-empty query swaps the main list for the search list and hides select-all,
                // since select-all only acts on the main adapter.
                if (s.isNotEmpty()) {
                    val size = songs?.size ?: 0
                    findViewById<RecyclerView>(R.id.rvSearchSongFavorite).visibility = View.VISIBLE
                    findViewById<FastScrollRecyclerView>(R.id.rvAddSongToFavorite).visibility = View.INVISIBLE
                    findViewById<LinearLayout>(R.id.viewSelectAll).visibility = View.GONE

                    for (i in 0 until size) {
                        val mItem = songs?.get(i)
                        // Lower-cases both sides with the default locale, so the match ignores
                        // case. For example, "lo" matches "Hello". Songs with a null title never
                        // match.
                        if (mItem != null && (mItem.title?.lowercase(Locale.getDefault())?.contains(s.lowercase(Locale.getDefault())) == true)) {
                            arrLocalMusic += mItem
                        }
                    }
                    // Replaces the search adapter's items wholesale rather than diffing them, then
                    // redraws.
                    searchMusicAdapter?.apply {
                        musicItems.clear()
                        musicItems.addAll(arrLocalMusic)
                        notifyDataSetChanged()
                    }
                } else {
                    findViewById<RecyclerView>(R.id.rvSearchSongFavorite).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.viewSelectAll).visibility = View.VISIBLE
                    findViewById<FastScrollRecyclerView>(R.id.rvAddSongToFavorite).visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // Every button below is handled by this activity's onClick, which switches on the view id.
        findViewById<Button>(R.id.btnContinue).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ckbSelectAll).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnSearch).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnSort).setOnClickListener(this)
        findViewById<TextView>(R.id.btnPlayNext).setOnClickListener(this)
        findViewById<TextView>(R.id.btnAddToPlayList).setOnClickListener(this)
        findViewById<TextView>(R.id.btnDelete).setOnClickListener(this)
    }

    /**
     * Replaces whatever the adapter showed before with the newly loaded list.
     */
    override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
        selectMusicAdapter?.setSongs(musicItemList)
    }

    /**
     * The adapter reports whether anything is selected. Syncing the flag here means the next
     * checkbox click flips from the state the user actually sees.
     */
    override fun onSelectionChanged(hasSelection: Boolean) {
        selectAllEnabled = hasSelection
        findViewById<ImageButton>(R.id.ckbSelectAll).setImageResource(
            if (hasSelection) R.drawable.checkbox_on else R.drawable.checkbox_off
        )
    }

    /**
     * Receives toggles made in the search list. Items are matched by path, not by identity. Every
     * item with that path takes the new state, and each match adds or removes musicItem in
     * selectedItems.
     */
    override fun onSongToggled(musicItem: MusicItem) {
        selectMusicAdapter?.apply {
            for (j in 0 until musicItems.size) {
                val item = musicItems[j]
                if (item.path == musicItem.path) {
                    item.isSelected = musicItem.isSelected
                    if (item.isSelected) selectedItems.add(musicItem)
                    else selectedItems.remove(musicItem)
                }
            }
            // Redraws the main list so its checkboxes are already correct when the search list is
            // hidden.
            notifyDataSetChanged()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSort -> {
                // Built only once. The same menu, with its checked items, is reused on later
                // clicks.
                if (sortPopupMenu == null) {
                    sortPopupMenu = PopupMenu(this, findViewById(R.id.btnSort)).apply {
                        menuInflater.inflate(R.menu.popup_sort_song, menu)
                        setOnMenuItemClickListener(PlaylistMenuItemClickListener(this@ActivityAddSongToPlaylist))
                    }
                }
                sortPopupMenu?.show()
            }

            // Opens search: shows the field, hides the toolbar and raises the keyboard.
            // onBackPressed undoes these steps.
            R.id.btnSearch -> {
                findViewById<EditText>(R.id.edtSearch).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.toolbarOption).visibility = View.GONE
                findViewById<EditText>(R.id.edtSearch).requestFocus()
                val imm = findViewById<EditText>(R.id.edtSearch).context
                    .getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Asks for the keyboard implicitly once the field has focus.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }

            R.id.ckbSelectAll -> {
                // Flips the flag first, then applies the new state to every row and to the icon.
                selectAllEnabled = !selectAllEnabled
                if (selectAllEnabled) {
                    selectMusicAdapter?.selectAll(true)
                    findViewById<ImageButton>(R.id.ckbSelectAll).setImageResource(R.drawable.checkbox_on)
                } else {
                    selectMusicAdapter?.selectAll(false)
                    findViewById<ImageButton>(R.id.ckbSelectAll).setImageResource(R.drawable.checkbox_off)
                }
            }

            R.id.btnBack -> onBackPressed()
            // Both buttons share one path. Whether a dialog appears depends on playlistItem.
            R.id.btnContinue, R.id.btnAddToPlayList -> addSelectedSongsToPlaylist()

            R.id.btnPlayNext -> {
                val list = selectMusicAdapter?.selectedItems
                if (!list.isNullOrEmpty()) {
                    // If musicService is null, nothing is queued, but the screen still closes.
                    musicService?.enqueueNext(list)
                    close()
                } else showToastResource(R.string.txt_no_song_selected)
            }

            // Only API 30 and higher builds a delete request. On older versions a non-empty
            // selection does nothing here.
            R.id.btnDelete -> {
                val list = selectMusicAdapter?.selectedItems
                if (!list.isNullOrEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val uriList = ArrayList<Uri>()
                        for (i in list) {
                            File(i.path)
                            val contentResolver = contentResolver
                            // Finds the MediaStore Files row whose DATA column equals the song's
                            // path, to get its _ID.
                            val cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID), MediaStore.Files.FileColumns.DATA + "=?", arrayOf(i.path), null)
                            // Stays 0 when no row matches. If several rows match, the last one
                            // read wins.
                            var id: Long = 0
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)).toLong()
                                }
                                cursor.close()
                            }
                            // Builds the item URI in the external audio collection from that id.
                            // For example, _ID 57 gives …/audio/media/57.
                            val uri: Uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external"), id)
                            uriList.add(uri)
                        }
                        MediaStore.createDeleteRequest(contentResolver, uriList).intentSender
                        try {
                            // The system shows its own confirmation for the whole batch. The
                            // outcome comes back under deleteFileRequestCode to onActivityResult.
                            startIntentSenderForResult(
                                MediaStore.createDeleteRequest(contentResolver, uriList).intentSender,
                                deleteFileRequestCode, null, 0, 0, 0, null
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            // A failed launch is only logged. The selection and the playlists stay
                            // unchanged.
                            e.printStackTrace()
                        }
                    }
                } else showToastResource(R.string.txt_no_song_selected)
            }
        }
    }

    /**
     * Once the user has confirmed the system delete (API 30+), the deleted songs' SONG_ID rows are
     * deleted from the table of every playlist listed by FavoriteMusicDatabase; a refused delete
     * leaves the playlists as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == deleteFileRequestCode && resultCode == RESULT_OK) {
            // Reads the adapter's current selection, so it relies on that selection being
            // unchanged since the delete request was made.
            selectMusicAdapter?.selectedItems?.forEach { i ->
                val db = FavoriteSqliteHelperDatabase(this)
                // Each song is removed from every playlist's table. One helper is opened per
                // playlist per song.
                for (items in FavoriteMusicDatabase(this, db).getPlaylists()) {
                    PlaylistSongSqLiteHelperDatabase(this, items.favoriteId).apply {
                        val tableName = tableName
                        // Matches on the song's id stored in SONG_ID, not on its path.
                        writableDatabase.delete(tableName, "SONG_ID = ?", arrayOf(i.id.toString()))
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sticky subscribers receive the last posted event as soon as they register, on the main
     * thread. That is why onCreate clears these events first.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun addSongSuccess(item: AddSongToPlaylistSuccess) {
        close()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun refreshData(item: RefreshDataEvent) {
        close()
    }

    /** Leaves the screen whatever the search field shows; a second call on the way out does nothing. */
    private fun close() {
        if (isFinishing) return
        finish()
        // Uses the same zoom transition as a back press.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
    }

    /**
     * Used by both Continue and Add to playlist. It does nothing but toast when no song is
     * selected.
     */
    private fun addSelectedSongsToPlaylist() {
        val selectedList = selectMusicAdapter?.selectedItems
        if (!selectedList.isNullOrEmpty()) {
            if (playlistItem != null) {
                // Opens the table of the playlist identified by its favoriteId.
                PlaylistMusicDatabase(
                    PlaylistSongSqLiteHelperDatabase(this, playlistItem?.favoriteId)
                ).apply {
                    // Adds every selected song, or updates it if it is already present.
                    selectMusicAdapter?.selectedItems?.forEach { addOrUpdateSong(it) }
                }
                // The success toast and close() run only when the ad utility calls this block
                // back.
                AdsInterestialUtils.getInstance().showAd(this) {
                    Toasty.success(this, getString(R.string.txt_done), Toast.LENGTH_LONG).show()
                    close()
                }
            } else {
                // Without a target playlist, the dialog receives the selection, and its dismissal
                // closes this screen.
                selectDialog = DialogSelectMusic.createDialog(this, selectedList, object : DialogSelectMusic.OnDialogSelectSongListener{
                        override fun onDialogDismissed() {
                            close()
                        }
                    })
                selectDialog?.show()
            }
        } else showToastResource(R.string.txt_no_song_selected)
    }

    /**
     * Back is layered. While search is open, the first press clears the text and the next hides
     * search and restores the toolbar. Only with search hidden does the activity finish.
     */
    override fun onBackPressed() {
        // A hidden search field means search is closed, so back leaves the screen with the zoom
        // transition.
        if (findViewById<EditText>(R.id.edtSearch).visibility == View.GONE) {
            super.onBackPressed()
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
        } else {
            if (findViewById<EditText>(R.id.edtSearch).text.isNotEmpty()) {
                findViewById<EditText>(R.id.edtSearch).setText("")
            } else if (findViewById<EditText>(R.id.edtSearch).text.isEmpty()) {
                findViewById<EditText>(R.id.edtSearch).visibility = View.GONE
                findViewById<LinearLayout>(R.id.toolbarOption).visibility = View.VISIBLE
                val edtSearch = findViewById<EditText>(R.id.edtSearch)
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(edtSearch.windowToken, 0)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the selection dialog when the activity pauses, so it is not left open.
        if (selectDialog?.isShowing == true) {
            selectDialog?.dismiss()
        }
    }

    /**
     * This screen does not react to service connections or player updates, so these hooks are left
     * empty.
     */
    override fun attachMusicService() {}
    override fun attachVideoService() {}
    override fun updateBottomPlayer() {}
    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    companion object {
        /**
         * String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Zebra" sorts
         * before "apple". The comparators of app.addmusic.comparators call these.
         */
        @JvmStatic fun compareByTitleAsc(lhs: MusicItem, rhs: MusicItem) = lhs.title.compareTo(rhs.title)
        /**
         * The Alt variant gives the same ordering as compareByTitleAsc.
         */
        @JvmStatic fun compareByTitleAscAlt(lhs: MusicItem, rhs: MusicItem) = compareByTitleAsc(lhs, rhs)
        /**
         * Swapping the arguments reverses the order, giving descending titles.
         */
        @JvmStatic fun compareByTitleDescAlt(lhs: MusicItem, rhs: MusicItem) = compareByTitleAsc(rhs, lhs)
        /**
         * Album and artist use the same case-sensitive String ordering as titles.
         */
        @JvmStatic fun compareByAlbumAsc(lhs: MusicItem, rhs: MusicItem) = lhs.album.compareTo(rhs.album)
        @JvmStatic fun compareByAlbumAscAlt(lhs: MusicItem, rhs: MusicItem) = compareByAlbumAsc(lhs, rhs)
        @JvmStatic fun compareByArtistAsc(lhs: MusicItem, rhs: MusicItem) = lhs.artist.compareTo(rhs.artist)
        @JvmStatic fun compareByArtistDescAlt(lhs: MusicItem, rhs: MusicItem) = compareByArtistAsc(rhs, lhs)

        /**
         * The checked state is set first so the branches below see the new choice. Sorting works
         * on a copy of the adapter list. Choosing a direction re-sorts by whichever field is
         * checked; choosing a field re-sorts in the checked direction (descending unless ascending
         * is checked). If no field is checked, a direction choice keeps the current order.
         */
        @JvmStatic
        fun onSortMenuItemClick(activity: ActivityAddSongToPlaylist, item: MenuItem): Boolean {
            item.isChecked = true
            // Without the popup menu, the checked state cannot be read, so nothing is re-sorted.
            val menu = activity.sortPopupMenu?.menu ?: return true
            val byTitle = menu.findItem(R.id.sort_title).isChecked
            val byAlbum = menu.findItem(R.id.sort_album).isChecked
            val byArtist = menu.findItem(R.id.sort_artist).isChecked
            val ascending = menu.findItem(R.id.order_asc).isChecked
            // For example, with Title checked and ascending not checked, choosing order_desc picks
            // the descending title comparator. Choosing sort_album in that state gives album order
            // reversed.
            val comparator: Comparator<in MusicItem>? = when (item.itemId) {
                R.id.order_asc -> when {
                    byTitle -> MusicByTitleAscComparator.INSTANCE
                    byAlbum -> MusicByAlbumAscComparator.INSTANCE
                    byArtist -> MusicByArtistAscComparator.INSTANCE
                    else -> null
                }
                R.id.order_desc -> when {
                    byTitle -> MusicByTitleDescAltComparator.INSTANCE
                    // Descending album order is the ascending album comparator reversed.
                    byAlbum -> MusicByAlbumAscAltComparator.INSTANCE.reversed()
                    byArtist -> MusicByArtistDescAltComparator.INSTANCE
                    else -> null
                }
                R.id.sort_title -> if (ascending) MusicByTitleAscAltComparator.INSTANCE else MusicByTitleDescAltComparator.INSTANCE
                R.id.sort_album -> if (ascending) MusicByAlbumAscAltComparator.INSTANCE else MusicByAlbumAscAltComparator.INSTANCE.reversed()
                R.id.sort_artist -> if (ascending) MusicByArtistAscComparator.INSTANCE else MusicByArtistDescAltComparator.INSTANCE
                else -> return true
            }
            // Copies the adapter's current songs into the scratch list before sorting, so the sort
            // never runs on the adapter's own list.
            activity.selectedSongs.clear()
            activity.selectMusicAdapter?.musicItems?.let { activity.selectedSongs.addAll(it) }
            // A null comparator skips the sort, but the list is still handed back to the adapter.
            comparator?.let { activity.selectedSongs.sortWith(it) }
            // Pushes the sorted copy back through setSongs, the same path a loader uses.
            activity.selectMusicAdapter?.setSongs(activity.selectedSongs)
            return true
        }
    }
}
