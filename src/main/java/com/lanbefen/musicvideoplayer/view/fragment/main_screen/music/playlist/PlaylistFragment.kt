/*
 * Shows the saved playlists in a list and lets the user create, rename, delete, play or queue
 * them, or pin one to the launcher. The fragment binds to the music service in setupViews and
 * unbinds in onDestroy, and the connection stores the service in musicService. Playback actions
 * silently do nothing until that field is set. Rows come from favoriteDao through reloadFavorites,
 * which runs on resume and on each event handled here, and refreshes both the playlists field and
 * the adapter. Popup choices go to the top-level handleMenuItem, which sends play and queue
 * actions through loadSongsAndPerform to performSongAction.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.playlist

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.PlaylistRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.AddSongToPlaylistSuccess
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.NewPlaylistCreatedEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnPlaylistClickListenerCallback
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.MusicAsyncLoader
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import kotlinx.android.synthetic.main.playlist_fragment.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlaylistFragment : BaseFragment() {
    /**
     * Created in setupViews; before then reloadFavorites only refreshes playlists, because the
     * safe call skips the adapter.
     */
    var adapter: PlaylistRcvAdapter? = null
    /**
     * Last list read from favoriteDao, replaced as a whole on each reload. OnDeleteSong and the
     * rename duplicate check read it, so they see the state of the most recent reload.
     */
    var playlists= arrayListOf<PlaylistItem>()

    /**
     * Because it is sticky, the last event of this type posted before registration is also
     * delivered. Only events flagged as a new playlist cause a reload.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnNewPlaylistCreated(event: NewPlaylistCreatedEvent) {
        if (event.isNewPlaylist) {
            reloadFavorites()
        }
    }

    /**
     * Reloads only when the add is reported as successful, so a failed add leaves the list as it
     * was.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun addSongToPlaylist(event: AddSongToPlaylistSuccess) {
        if (event.isAdded) {
            reloadFavorites()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.playlist_fragment, container, false)
        return view
    }


    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun setupViews() {
        // Binding finishes later, in serviceConnection, so musicService is still null while the
        // rest of this method runs.
        bindMusicService(serviceConnection)
        val listener = object : OnPlaylistClickListenerCallback {
            override fun onItemClick(favorite: PlaylistItem, position: Int) {
                // Ignore clicks that come within a second of the last one
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return
                }
                val intent = Intent(context,ActivityListPreview::class.java)
                intent.putExtra("data_playlist",favorite)
                startActivity(intent)
                // The timestamp moves only when a click is accepted, so ignored taps don't extend
                // the window. For taps at 0, 600 and 1100 ms, the first opens, the second is
                // ignored, and the third opens because 1100 − 0 ≥ 1000.
                lastClickTime = SystemClock.elapsedRealtime()
            }

            override fun onMenuClick(favorite: PlaylistItem, anchor: View) {
                val popupMenu = PopupMenu(requireContext(), anchor)
                val inflater = popupMenu.menuInflater
                inflater.inflate(R.menu.popup_more_playlist, popupMenu.menu)
                // Built-in playlists can be neither deleted nor renamed
                if (favorite.playlistName.contains("TABLE_MOST_PLAYING") || favorite.playlistName.contains("DEFAULT_FAVORITE")
                    || favorite.playlistName.contains("TABLE_LAST_PLAYING") || favorite.playlistName.contains("TABLE_RECENT_ADDED")){
                    popupMenu.menu.findItem(R.id.playList_delete).isVisible = false
                    popupMenu.menu.findItem(R.id.playlist_edit).isVisible = false
                }
                // Returns handleMenuItem's result, which is true for every item, so each click
                // counts as handled.
                popupMenu.setOnMenuItemClickListener { item ->
                    handleMenuItem(this@PlaylistFragment,favorite, item)
                }
                popupMenu.show()
            }
        }

        adapter = PlaylistRcvAdapter(context, hideRemoveButton = false, listener = listener)
        rv_favorite.setHasFixedSize(true)
        rv_favorite.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv_favorite.adapter = adapter

        btnCreatePlaylist.setOnClickListener{
            onCreatePlaylistClick(this,it)
        }


    }


    /**
     * Shared by OnDeleteSong and loadSongsAndPerform and reassigned on every call, so they hold
     * whichever playlist was opened last.
     */
    var playlistMusicDatabase: PlaylistMusicDatabase? = null
    var playlistSongDatabaseHelper: PlaylistSongSqLiteHelperDatabase? = null

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnDeleteSong(event: DeleteSongEvent) {
        // Opens each loaded playlist's song store by favoriteId and removes the deleted song from
        // it. Playlists missing from the last reload are not touched, and an empty list does
        // nothing.
        val count = playlists.size
        for (i in 0 until count) {
            playlistSongDatabaseHelper = PlaylistSongSqLiteHelperDatabase(
                context,
                playlists.get(i).favoriteId
            )
            playlistMusicDatabase = PlaylistMusicDatabase(playlistSongDatabaseHelper!!)
            playlistMusicDatabase?.removeSong(event.musicItem)
        }
    }

    /**
     * The list must be replaced before setItems so that later readers of playlists see the same
     * rows as the adapter.
     */
    fun reloadFavorites() {
        playlists = favoriteDao.getPlaylists()
        adapter?.setItems(playlists)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteListSong(item: RefreshDataEvent) {
        reloadFavorites()
    }
    /**
     * Gets the playlist's songs and then runs the chosen action. Recent-added songs are queried
     * through MusicAsyncLoader, limited to the last week, and the callback runs the action. Every
     * other playlist is read from its own song store.
     */
    fun loadSongsAndPerform(item: PlaylistItem, action:Int) {
        var listMusicItem = arrayListOf<MusicItem>()
        playlistSongDatabaseHelper =
            PlaylistSongSqLiteHelperDatabase(context, item.favoriteId)
        playlistMusicDatabase = PlaylistMusicDatabase(playlistSongDatabaseHelper!!)
        val context = context
        if (item.playlistName.contains("TABLE_RECENT_ADDED")) {
            val mAsync = MusicAsyncLoader(requireContext(), object : SongLoaderCallback {
                override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
                    listMusicItem = musicItemList
                    performSongAction(listMusicItem, action)
                }
            })
            mAsync.setAddedWithinWeek()
            mAsync.sortOrder = MediaStore.Audio.Media.DEFAULT_SORT_ORDER
            mAsync.loadInBackground()

        } else {
            if (item.playlistName.contains("TABLE_MOST_PLAYING")) {
                // Called before songs is read so that any reordering it applies shows in the list
                // passed on.
                playlistMusicDatabase?.sortByMostPlayed()
            }
            listMusicItem.addAll(playlistMusicDatabase!!.songs)
            performSongAction(listMusicItem, action)
        }
    }
    fun performSongAction(listMusicItem: ArrayList<MusicItem>, action:Int) {
        // An empty playlist shows a message instead of reaching the service. A null service or a
        // missing context makes the action return silently.
        if (listMusicItem.size > 0) {
            when (action) {
                R.id.playList_addPlaying -> {
                    if (context == null) return

                    val musicService = musicService ?: return
                    musicService.appendToPlaylist(listMusicItem)

                }
                R.id.playlist_playAll -> {
                    val musicService = musicService ?: return
                    // Playback starts at the first song, index 0, in the order loadSongsAndPerform
                    // produced.
                    musicService.playFromList(requireActivity(), listMusicItem, 0)
                }
                R.id.playList_addNext -> {
                    if (context == null) return

                    val musicService = musicService ?: return
                    musicService.enqueueNext(listMusicItem)

                }
                R.id.playlist_shuffle -> {
                    if (context == null) return

                    val musicService = musicService ?: return
                    musicService.playShuffled(listMusicItem)
                }
            }

        } else {
            showDeleteSuccessToast(getString(R.string.txt_empty_song))
        }
    }

    /**
     * Starts at 0, so the first click passes once the device has been up for more than a second.
     */
    var lastClickTime = 0L

    override fun onResume() {
        // Reloading on each resume picks up playlists created, renamed or filled in other
        // activities.
        reloadFavorites()
        super.onResume()
    }

    /**
     * Holds the latest dialog so that the save and cancel handlers and onDestroy can dismiss it.
     */
    var dialog: Dialog? = null
    /**
     * A null item opens the dialog in create mode. A non-null item switches to rename, with the
     * button relabelled and the current name prefilled. Each call builds a new Dialog and replaces
     * the stored reference.
     */
    fun showEditDialog(item: PlaylistItem?) {
        dialog = Dialog(requireContext())
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.dialog_editext_border)
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val btnCancel = dialog!!.findViewById<Button>(R.id.btnCancel)
        val btnSave = dialog!!.findViewById<Button>(R.id.btnOk)
        val edtFavoriteName = dialog!!.findViewById<EditText>(R.id.edt_content)
        if (item != null) {
            btnSave.text = getString(R.string.txt_update)
            edtFavoriteName.setText(item.playlistName)
        }
        btnSave.setOnClickListener{ onPlaylistSaveClick(edtFavoriteName,item, this,it) }
        btnCancel.setOnClickListener { dismissDialog(this, it) }
        edtFavoriteName.requestFocus()
        // Asks for the keyboard to show at once, since the text field already has focus.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog!!.show()
    }




    override fun onDestroy() {
        super.onDestroy()
        unbindMusicService(serviceConnection)
        // Dismisses a dialog that is still showing, so its window does not outlive the fragment.
        if (dialog?.isShowing == true)
            dialog?.dismiss()
    }

    var musicService: MusicPlayerService? = null
    /**
     * Casts the binder to MusicServiceBinder to get the service instance. On disconnect,
     * musicService keeps the old reference.
     */
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder: MusicPlayerService.MusicServiceBinder = service as MusicPlayerService.MusicServiceBinder
            musicService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {

        }
    }

}

/**
 * Opens the name dialog in create mode.
 */
fun onCreatePlaylistClick(fragment: PlaylistFragment, it: View?) {
    fragment.showEditDialog(null)
}

fun dismissDialog(fragment: PlaylistFragment,it:View?){
    fragment.dialog?.dismiss()
}

/**
 * An empty name only shows a toast. In create mode, a false result from addPlaylist is reported as
 * a duplicate. On success, the stored playlist is looked up by name and passed to the add-songs
 * screen so it can be filled at once.
 */
fun onPlaylistSaveClick(createEditText: EditText,item: PlaylistItem?,fragment: PlaylistFragment,it: View?) {
    val playlistName = createEditText.text.toString()
    if (playlistName.isNotEmpty()) {
        if (item == null) {
            val successAdded = fragment.favoriteDao.addPlaylist(playlistName)
            if (successAdded) {
                fragment.reloadFavorites()
                if (fragment.dialog != null) fragment.dialog?.dismiss()
                val item = fragment.favoriteDao.findPlaylist(playlistName)
                val intent = Intent(fragment.requireContext(), ActivityAddSongToPlaylist::class.java)
                intent.putExtra("ALL_SONG_DATA",true)
                intent.putExtra("PLAYLIST_ITEM",item)
                fragment.startActivity(intent)

                fragment.requireActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
            } else fragment.showToast(R.string.txt_duplicate_playlist)
        } else {
            // Only another playlist of exactly this name is a duplicate; keeping the name is not.
            var duplicate = false
            val count = fragment.playlists.size
            for (i in 0 until count) {
                val saved = fragment.playlists[i]
                // Renaming "Rock" (id 3) to "Rock" matches only itself, so it is not a duplicate.
                // Renaming it to "Jazz" while id 5 is called "Jazz" is a duplicate. The match is
                // exact and case-sensitive.
                if (saved.playlistName == playlistName && saved.favoriteId != item.favoriteId) {
                    duplicate = true
                    break
                }
            }
            if (!duplicate) {
                // The update is keyed by the old name, item.playlistName, not by id.
                if (fragment.favoriteDao.updateFavoriteName(
                        item.playlistName,
                        playlistName
                    )
                ) {
                    fragment.showDeleteSuccessToast(fragment.getString(R.string.txt_success))
                    fragment.reloadFavorites()
                    fragment.dialog?.dismiss()
                } else fragment.showToast(R.string.txt_error)
            } else fragment.showDeleteSuccessToast(fragment.getString(R.string.txt_duplicate_playlist))
        }
    } else fragment.showDeleteSuccessToast(fragment.getString(R.string.txt_empty_playlist))
}

/**
 * Edit, delete and shortcut are handled here and return early. The four playback ids are copied
 * into menuResId and reach loadSongsAndPerform. Any other id returns true with no action, so
 * loadSongsAndPerform never receives 0.
 */
fun handleMenuItem(fragment: PlaylistFragment,favorite:PlaylistItem,item: MenuItem): Boolean {
    var menuResId = 0
    var name = 0
    when (item.itemId) {
        R.id.playlist_edit -> {
            fragment.showEditDialog(favorite)
            return true
        }
        R.id.playList_delete -> {
            val success = fragment.favoriteDao.deletePlaylist(favorite)
            // name holds a string resource id for the toast, not text.
            name = if (success) {
                fragment.reloadFavorites()
                R.string.txt_success
            } else
                R.string.txt_error
            fragment.showToast(name)
            return true
        }
        R.id.playlist_shuffle -> {
            menuResId = R.id.playlist_shuffle
        }
        R.id.playlist_playAll -> {
            menuResId = R.id.playlist_playAll
        }
        R.id.playList_addPlaying -> {
            menuResId = R.id.playList_addPlaying
        }
        R.id.playList_addNext -> {
            menuResId = R.id.playList_addNext
        }

        R.id.playlist_add_shortcut->{
            val c = fragment.context!!
            // Draws the logo drawable into a bitmap at its own intrinsic size to use as the
            // shortcut icon. If the drawable is missing, bm and canvas stay null and nothing is
            // drawn.
            val r = ContextCompat.getDrawable(c,R.drawable.logo)
            val bm = r?.run {
                Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            }
            val canvas = bm?.run { Canvas(this) }
            if (canvas != null) {
                r!!.setBounds(0, 0, canvas.width, canvas.height)
                r.draw(canvas)
            }
            val playlistName = favorite.playlistName
            val playlistId = favorite.playlistId
            val playlistFavoriteId = favorite.favoriteId.toString()
            // Built-in playlists get localized labels here by exact name match, while the menu
            // check above matches any name that contains these strings.
            val shortLabel = when (playlistName) {
                "DEFAULT_FAVORITE" -> {
                    c.getString(R.string.txt_favorite_song)
                }
                "TABLE_RECENT_ADDED" -> {
                    c.getString(R.string.txt_favorite_recent_added)
                }
                "TABLE_LAST_PLAYING" -> {
                    c.getString(R.string.txt_favorite_last_playing)
                }
                "TABLE_MOST_PLAYING" -> {
                    c.getString(R.string.txt_favorite_most_playing)
                }
                else -> {
                    playlistName
                }
            }
            // The shortcut reopens the preview screen with the playlist's id, name and favoriteId
            // as string extras.
            val intent = Intent(c.applicationContext, ActivityListPreview::class.java).apply {
                action  = "com.android.launcher.action.INSTALL_SHORTCUT"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("SHORTCUT_PLAYLIST_ID", playlistId)
                putExtra("SHORTCUT_PLAYLIST_NAME", playlistName)
                putExtra("SHORTCUT_PLAYLIST_FAVORITE_ID", playlistFavoriteId)
            }
            // From O on, the shortcut is added as a dynamic shortcut and a pin is requested. Older
            // versions fall back to the launcher broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val icon = Icon.createWithBitmap(bm)
                var shortcut: ShortcutInfo? = null

                // Always true inside the O branch, so shortcut is non-null when it is pinned
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    // Using favoriteId as the shortcut id means the same playlist always maps to
                    // the same shortcut id.
                    shortcut = ShortcutInfo.Builder(c, playlistFavoriteId)
                        .setShortLabel(shortLabel)
                        .setLongLabel(shortLabel)
                        .setIcon(icon)
                        .setIntent(intent)
                        .build()
                    c.getSystemService(ShortcutManager::class.java).addDynamicShortcuts(listOf(shortcut))

                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.getSystemService(ShortcutManager::class.java).requestPinShortcut(shortcut!!, null)

                }
            } else {
                // Legacy launcher broadcast for older platforms
                val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortLabel);
                addIntent.putExtra("duplicate", false);
                addIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(c, R.drawable.logo));

                c.sendBroadcast(addIntent);
            }
            return true
        }
        else -> return true
    }
    // Reached only for the four playback ids, whose value is passed on as the action for
    // performSongAction.
    fragment.loadSongsAndPerform(favorite, menuResId)
    return true
}
