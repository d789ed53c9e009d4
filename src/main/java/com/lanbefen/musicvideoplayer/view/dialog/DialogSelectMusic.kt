/*
 * Can only be built through createDialog. The init block lays out the window, fills the list with
 * favoriteDao's custom playlists and wires the create row. A tap on a playlist runs addSongs,
 * which writes every song into that playlist's own database, posts events, calls onSongSelected
 * and then dismisses. Because it dismisses last, onDialogDismissed always follows onSongSelected.
 * showCreatePlaylistDialog opens a second dialog on top that writes through the same favoriteDao
 * and refreshes this list, leaving this dialog open.
 */
package com.lanbefen.musicvideoplayer.view.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.PlaylistRcvAdapter
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.AddSongToPlaylistSuccess
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.NewPlaylistCreatedEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnPlaylistClickListenerCallback
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import es.dmoral.toasty.Toasty
import org.greenrobot.eventbus.EventBus

/**
 * Lets the user pick one of the custom playlists (favorites included), or create one, and adds the
 * songs to the playlist picked.
 */
class DialogSelectMusic private constructor(
    context: Context,
    private val songs: ArrayList<MusicItem>,
    private val listener: OnDialogSelectSongListener
) : Dialog(context) {

    /**
     * Both methods are no-op defaults, so callers override only the one they need.
     */
    interface OnDialogSelectSongListener {
        /** The songs were added to the playlist picked. */
        fun onSongSelected() {}

        /** The dialog closed, after a pick or not. */
        fun onDialogDismissed() {}
    }

    /**
     * One dao serves both listing playlists and creating them.
     */
    private val favoriteDao = FavoriteMusicDatabase(context, FavoriteSqliteHelperDatabase(context))
    private val playlistAdapter = PlaylistRcvAdapter(context, true, object : OnPlaylistClickListenerCallback {
        // A row tap adds the songs straight away, with no confirmation; the row's menu button does
        // nothing here.
        override fun onItemClick(playlistItem: PlaylistItem, position: Int) = addSongs(playlistItem)
        override fun onMenuClick(playlistItem: PlaylistItem, anchor: View) {}
    })

    init {
        // Android throws if a window feature is requested after content is set, so this must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_add_music_to_playlist)
        // A transparent window drops the default dialog frame, so only the layout's own background
        // is drawn.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A tap outside closes the dialog without adding anything, which still triggers
        // onDialogDismissed.
        setCanceledOnTouchOutside(true)
        findViewById<RecyclerView>(R.id.rvPlaylist).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = playlistAdapter
        }
        // The list is read once here and read again only after a playlist is created.
        playlistAdapter.setItems(favoriteDao.getCustomPlaylists())
        findViewById<View>(R.id.layoutCreatePlaylist).setOnClickListener { showCreatePlaylistDialog() }
        // This runs on every dismissal: back, an outside tap, or the dismiss in addSongs.
        setOnDismissListener { listener.onDialogDismissed() }
    }

    private fun addSongs(playlist: PlaylistItem) {
        // Each playlist has its own helper database, selected by favoriteId.
        val playlistDb = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(context, playlist.favoriteId))
        // Songs are written in list order; an empty list writes nothing but still posts the events
        // and closes the dialog.
        songs.forEach { playlistDb.addOrUpdateSong(it) }
        // Only the favorites playlist, recognised by its literal name, also posts LoveSongEvent.
        if (playlist.playlistName == "DEFAULT_FAVORITE") EventBus.getDefault().postSticky(LoveSongEvent(true))
        EventBus.getDefault().postSticky(AddSongToPlaylistSuccess(true))
        listener.onSongSelected()
        // Dismissing last ensures the listener hears onSongSelected before onDialogDismissed.
        dismiss()
    }

    /**
     * Asks for a name over this dialog; a new playlist shows up in the list at once.
     */
    private fun showCreatePlaylistDialog() {
        val nameDialog = Dialog(context)
        nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        nameDialog.setContentView(R.layout.dialog_editext_border)
        nameDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        nameDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The keyboard opens as soon as the name dialog gets focus.
        nameDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        val nameText = nameDialog.findViewById<EditText>(R.id.edt_content)
        nameDialog.findViewById<Button>(R.id.btnCancel).setOnClickListener { nameDialog.dismiss() }
        nameDialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
            // The text is used as typed; only a zero-length name is rejected.
            val name = nameText.text.toString()
            when {
                name.isEmpty() -> Toasty.error(context, context.getString(R.string.txt_empty_playlist)).show()
                // A false result from addPlaylist is reported as a duplicate name, and the name
                // dialog stays open for another try.
                favoriteDao.addPlaylist(name) -> {
                    nameDialog.dismiss()
                    // The outer dialog stays open and re-reads its list, so the new playlist can
                    // be tapped straight away.
                    playlistAdapter.setItems(favoriteDao.getCustomPlaylists())
                    EventBus.getDefault().postSticky(NewPlaylistCreatedEvent(true))
                }
                else -> Toasty.warning(context, context.getString(R.string.txt_duplicate_playlist)).show()
            }
        }
        nameText.requestFocus()
        nameDialog.show()
    }

    companion object {
        /**
         * The factory only builds the dialog; the caller must still call show().
         */
        @JvmStatic
        fun createDialog(
            context: Context,
            songs: ArrayList<MusicItem>,
            listener: OnDialogSelectSongListener
        ): DialogSelectMusic = DialogSelectMusic(context, songs, listener)
    }
}
