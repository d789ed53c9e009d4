/*
 * Shows a bottom sheet of actions for one song and either handles each action here or forwards it
 * to the DialogMoreSongCallback. onViewCreated must run first: it builds favoriteDao, which the
 * playlist dialogs read, and it decides which buttons appear from isInPlaylist, showGoButtons and
 * playingItem. Deleting a file goes to deleteFileRequestListener on API 30 and above. On older
 * versions a confirm dialog clears the song from every playlist table, then deletes the file and
 * its MediaStore row and posts sticky bus events. The playlist dialogs chain: the add dialog can
 * open the create dialog, which reopens the add dialog after a playlist is saved.
 */
package com.lanbefen.musicvideoplayer.view.bottomsheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.PlaylistRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseBottomSheetDialog
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.AddSongToPlaylistSuccess
import com.lanbefen.musicvideoplayer.eventbus.ChangeStatusPlayVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.NewPlaylistCreatedEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteFileRequestListener
import com.lanbefen.musicvideoplayer.listenercallback.OnPlaylistClickListenerCallback
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import com.lanbefen.musicvideoplayer.view.dialog.DialogSelectMusic
import com.lanbefen.musicvideoplayer.view.dialog.moresong.DialogMoreSongCallback

import de.hdodenhof.circleimageview.CircleImageView

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.dialog_more_music.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Bottom sheet of actions for one song. Playback, sharing, ringtone and detail actions go to
 * listener. playingItem is compared with musicItem by id and by path to decide whether delete and
 * play-next are offered.
 */
class BottomSheetMoreSong(
    private val mContext: Context,
    private val musicItem: MusicItem,
    private val listener: DialogMoreSongCallback,
    private val isInPlaylist: Boolean,
    private val showGoButtons: Boolean,
    private val playingItem: MusicItem?,
    private val deleteFileRequestListener: OnDeleteFileRequestListener
) : BaseBottomSheetDialog() {

    /**
     * Both are lateinit and assigned only in onViewCreated. showAddToPlaylistDialog and
     * onCreatePlaylistConfirmed read favoriteDao, so calling either before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var favoriteSqliteHelper: FavoriteSqliteHelperDatabase
    lateinit var favoriteDao: FavoriteMusicDatabase

    override fun getTheme(): Int = R.style.CustomBottomSheetDialogTheme

    /**
     * The synthetic view references used below, such as btnGoAlbum and tv_title, resolve against
     * the view inflated here, so they are only usable from onViewCreated on.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.dialog_more_music, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new helper and DAO are built each time the view is created; confirmDeleteSong does not
        // reuse them and builds its own.
        favoriteSqliteHelper = FavoriteSqliteHelperDatabase(mContext)
        favoriteDao = FavoriteMusicDatabase(mContext, favoriteSqliteHelper)

        // The album, artist and folder shortcuts appear only when the caller asks for them; their
        // handlers build their data from the song's fields.
        if (showGoButtons) {
            btnGoAlbum.visibility = View.VISIBLE
            btnGoArtist.visibility = View.VISIBLE
            btnGoFolder.visibility = View.VISIBLE
        } else {
            btnGoAlbum.visibility = View.GONE
            btnGoArtist.visibility = View.GONE
            btnGoFolder.visibility = View.GONE
        }
        // isInPlaylist picks which delete button the sheet offers: removing the entry from the
        // playlist, or deleting the file itself. The two never show together after this block.
        if (isInPlaylist) {
            btn_delete_playlist_song.visibility = View.VISIBLE
            btn_delete.visibility = View.GONE
        } else {
            btn_delete_playlist_song.visibility = View.GONE
            btn_delete.visibility = View.VISIBLE
        }
        when {
            // This re-derives btn_delete's visibility. For every song except the playing one, it
            // repeats the isInPlaylist rule above. A null playingItem gives null on the left, so
            // the else branch runs unless musicItem.id is also null.
            playingItem?.id == musicItem.id -> btn_delete.visibility = View.GONE
            else -> btn_delete.visibility = if (isInPlaylist) View.GONE else View.VISIBLE
        }
        Glide.with(mContext)
            .load(
                ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    musicItem.albumId
                )
            ).placeholder(R.drawable.icon_song_transparent)
            .into(imgThumb)

        tv_title.text = musicItem.title
        tv_artist.text = musicItem.artist
        btn_delete.setOnClickListener(this::onDeleteClick)
        // A second match by path, not id, runs after the when above and overrides it. The song
        // currently playing loses both delete and play-next, even when its id differs.
        if (playingItem != null && playingItem.path.equals(musicItem.path)) {
            btn_delete.visibility = View.GONE
            btn_next_track.visibility = View.GONE
        }
        btn_delete_playlist_song.setOnClickListener(this::onDeletePlaylistSongClick)
        btn_next_track.setOnClickListener(this::onNextTrackClick)
        btn_add_to_playlist.setOnClickListener(this::onAddToPlaylistClick)
        btn_set_ringtone.setOnClickListener(this::onSetRingtoneClick)
        btn_detail.setOnClickListener(this::showSongDetail)
        btn_share.setOnClickListener(this::onShareClick)
        btnGoArtist.setOnClickListener(this::openArtist)
        btnGoAlbum.setOnClickListener(this::openAlbum)
        btnGoFolder.setOnClickListener(this::openFolder)
    }

    /**
     * Play-next, playlist removal and share only notify the listener; unlike the navigation and
     * ringtone handlers, they leave the sheet open.
     */
    private fun onNextTrackClick(view: View) {
        listener.onPlayNext()
    }

    private fun onDeletePlaylistSongClick(view: View) {
        listener.onDeleteFromPlaylist()
    }

    private fun onShareClick(view: View) {
        listener.onShare()

    }

    /**
     * The song's full file path is passed under data_goto_folder. The activity starts first and
     * the sheet is then dismissed, as in openArtist and openAlbum.
     */
    private fun openFolder(view: View) {
        val intent = Intent(mContext, ActivityListPreview::class.java).apply {
            putExtra("data_goto_folder", musicItem.path)
        }
        mContext.startActivity(intent)
        dismiss()
    }

    private fun openArtist(view: View) {
        // The artist entry is built from the song's artist id and name, with 0 for the two
        // remaining arguments.
        val artistItem = ArtistItem(musicItem.artistId, musicItem.artist, 0, 0)
        val intent = Intent(mContext, ActivityListPreview::class.java).apply {
            putExtra("data_artist", artistItem)
        }
        mContext.startActivity(intent)
        dismiss()
    }

    private fun openAlbum(view: View) {
        val intent = Intent(mContext, ActivityListPreview::class.java).apply {
            // The album entry is assembled from the song's own fields plus an art URI. Here
            // albumId is narrowed to Int and widened back, so any id within Int range gives the
            // same URI as the one loaded in onViewCreated.
            putExtra(
                "data_album",
                AlbumItem(
                    musicItem.albumId,
                    musicItem.album,
                    null,
                    musicItem.year?.toInt(),
                    0,
                    ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        musicItem.albumId.toInt().toLong()
                    )
                )
            )
        }
        mContext.startActivity(intent)
        dismiss()
    }

    /**
     * The listener is notified first. The details then appear in a separate centred Dialog, and
     * this sheet stays open underneath it.
     */
    private fun showSongDetail(view: View) {
        listener.onShowDetail()
        val detailDialog = Dialog(mContext)
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        detailDialog.setContentView(R.layout.dialog_infomation)
        val window: Window = detailDialog.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
        window.attributes = wlp
        detailDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        detailDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val imgThumb = detailDialog.findViewById<View>(R.id.imgThumb) as CircleImageView
        val tvContentDetail = detailDialog.findViewById<View>(R.id.content) as TextView
        Glide.with(mContext).load(
            ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                musicItem.albumId
            )
        ).placeholder(R.drawable.icon_song_transparent).into(imgThumb)

        // Each line is a localized label followed by the song's value. The duration is converted
        // to Long and formatted by AppUtils.formatTime.
        tvContentDetail.text = "${mContext.getString(R.string.txt_songs)}: ${musicItem.title}\n" +
                "${mContext.getString(R.string.txt_title_artists)}: ${musicItem.artist}\n" +
                "${mContext.getString(R.string.txt_location)}: ${musicItem.path}\n" +
                "${mContext.getString(R.string.txt_duration)}: ${musicItem.duration?.let { AppUtils.formatTime(it.toLong()) }}\n"
        detailDialog.show()
    }

    /**
     * The ringtone work itself is left to the listener; the sheet only closes afterwards.
     */
    private fun onSetRingtoneClick(view: View) {
        listener.onSetRingtone()
        dismiss()
    }

    /**
     * The add dialog is opened with a selection callback that does nothing, then the listener is
     * told. The sheet is not dismissed, so both stay on screen.
     */
    private fun onAddToPlaylistClick(view: View) {
        showAddToPlaylistDialog(musicItem,
            object : DialogSelectMusic.OnDialogSelectSongListener {
                override fun onSongSelected() {}
            })
        listener.onAddToPlaylist()

    }

    /**
     * The sheet closes before either branch, so the confirm dialog, built on mContext, outlives
     * it. From Android R on, deletion is handed to deleteFileRequestListener and nothing below
     * runs.
     */
    private fun onDeleteClick(view: View) {
        dismiss()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            deleteFileRequestListener.onDeleteFileRequest(musicItem)
            return
        }
        val dialogDeleteSong = Dialog(mContext)
        dialogDeleteSong.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDeleteSong.setContentView(R.layout.dialog_ask_delete_music)
        dialogDeleteSong.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogDeleteSong.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val btnNo = dialogDeleteSong.findViewById<View>(R.id.btnCancel) as Button
        val btnYes = dialogDeleteSong.findViewById<View>(R.id.btnOk) as Button
        // Only Yes leads to deletion; No closes the dialog without touching any data.
        btnYes.setOnClickListener { confirmDeleteSong(dialogDeleteSong, it) }
        btnNo.setOnClickListener { dismissDeleteDialog(dialogDeleteSong, it) }
        dialogDeleteSong.show()
    }

    /**
     * Playlist rows go first and unconditionally. A song is therefore removed from every playlist
     * even when its file turns out to be missing or cannot be deleted.
     */
    private fun confirmDeleteSong(dialogDeleteSong: Dialog, view: View) {
        val favoriteSqliteHelper =
            FavoriteSqliteHelperDatabase(mContext)
        val listFav =
            FavoriteMusicDatabase(mContext, favoriteSqliteHelper).getPlaylists()
        // Remove the song from every playlist before deleting the file
        listFav.forEach {
            // Each playlist keeps its own table, reached through a helper keyed by favoriteId.
            // Rows match on SONG_ID, compared with the song id as a string.
            val db =
                PlaylistSongSqLiteHelperDatabase(mContext, it.favoriteId)
            db.writableDatabase.delete(
                db.tableName, "SONG_ID = ?",
                arrayOf("${musicItem.id}")
            )
        }

        val songFile = File(musicItem.path)
        // A missing file still counts as deleted for the listener, but no bus events are posted;
        // the shared MediaStore cleanup below removes its row.
        if (!songFile.exists()) {
            listener.onDeleted()

            Toasty.error(mContext, mContext.getString(R.string.txt_file_not_found), Toast.LENGTH_SHORT)
                .show()
        } else {
            // When the plain delete returns false, the canonical path is tried. Resolving it can
            // throw IOException, which is caught and shown as a can't-delete toast.
            if (!songFile.delete()) {
                try {
                    songFile.canonicalFile.delete()
                    // Success here is judged by the file's absence, not by the second delete's
                    // return value. The MediaStore row matching the path in its DATA column is
                    // then removed.
                    if (!songFile.exists()) {
                        val uri: Uri? = musicItem.path?.let { MediaStore.Audio.Media.getContentUriForPath(it) }
                        if (uri != null) {
                            mContext.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?" , arrayOf(musicItem.path))
                        }
                        listener.onDeleted()
                        // Both events are sticky, so subscribers registered later still receive
                        // the latest one. The success toast follows.
                        EventBus.getDefault().postSticky(DeleteSongEvent(musicItem))
                        EventBus.getDefault().postSticky(RefreshDataEvent(true))
                        Toasty.success(mContext, mContext.getString(R.string.txt_done), Toast.LENGTH_SHORT)
                            .show()
                    }

                } catch (ex: IOException) {
                    Toasty.error(
                        mContext,
                        mContext.getString(R.string.txt_cant_delete_file),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    ex.printStackTrace()

                }
            } else {
                // In the direct-success path the listener hears of the deletion before the
                // MediaStore row is removed; in the retry path it is told afterwards.
                listener.onDeleted()
                val uri: Uri? = musicItem.path?.let { MediaStore.Audio.Media.getContentUriForPath(it) }
                Log.e("UriAudio", "${uri}")
                if (uri != null) {
                    mContext.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?" , arrayOf(musicItem.path))
                }
                EventBus.getDefault().postSticky(DeleteSongEvent(musicItem))
                EventBus.getDefault().postSticky(RefreshDataEvent(true))
                Toasty.success(mContext, mContext.getString(R.string.txt_done), Toast.LENGTH_SHORT)
                    .show()
            }
        }


        // This MediaStore delete runs once the file is gone, so a missing file's leftover row goes
        // too; after a failed delete the song stays listed.
        val uri: Uri? = musicItem.path?.let { MediaStore.Audio.Media.getContentUriForPath(it) }
        if (uri != null && !songFile.exists()) {
            mContext.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?" , arrayOf(musicItem.path))
        }
        // The confirm dialog is closed last, after every branch above, including the caught
        // IOException.
        dialogDeleteSong.dismiss()
    }

    private fun dismissDeleteDialog(dialogDeleteSong: Dialog, view: View) {
        dialogDeleteSong.dismiss()
    }

    /**
     * Lists only what getCustomPlaylists returns and needs favoriteDao, so the view must already
     * be created. Tapping a row adds the song to that playlist; the create row swaps this dialog
     * for the name-entry dialog.
     */
    @SuppressLint("SetTextI18n")
    fun showAddToPlaylistDialog(musicItem: MusicItem, listener: DialogSelectMusic.OnDialogSelectSongListener) {
        val dialogAddToPlaylist = Dialog(mContext)
        dialogAddToPlaylist.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAddToPlaylist.setContentView(R.layout.dialog_add_music_to_playlist)
        val window: Window = dialogAddToPlaylist.window!!
        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
        window.attributes = wlp
        dialogAddToPlaylist.setCanceledOnTouchOutside(true)
        dialogAddToPlaylist.setCancelable(true)
        dialogAddToPlaylist.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogAddToPlaylist.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val layoutCreatePlaylist = dialogAddToPlaylist.findViewById<View>(R.id.layoutCreatePlaylist) as ConstraintLayout
        // This dialog is passed along so that showCreatePlaylistDialog can close it before showing
        // its own.
        layoutCreatePlaylist.setOnClickListener { showCreatePlaylistDialog(dialogAddToPlaylist, musicItem, it) }

        val playlistRcv = dialogAddToPlaylist.findViewById<View>(R.id.rvPlaylist) as RecyclerView
        val playlistAdapter =
            PlaylistRcvAdapter(mContext, true, object : OnPlaylistClickListenerCallback {
                override fun onItemClick(favorite: PlaylistItem, position: Int) {
                    // A helper and database are opened for the tapped playlist's own table on each
                    // click.
                    val playlistSongSqLiteHelper = PlaylistSongSqLiteHelperDatabase(mContext, favorite.favoriteId)
                    val playlistMusicDb = PlaylistMusicDatabase(playlistSongSqLiteHelper)
                    // A song the playlist already holds is reported as such and not added again.
                    if (playlistMusicDb.findSong(musicItem) == null) {
                        playlistMusicDb.addOrUpdateSong(musicItem)
                        Toasty.success(mContext, mContext.getString(R.string.txt_done), Toast.LENGTH_LONG).show()
                        listener.onSongSelected()
                    } else {
                        Toasty.error(
                            mContext,
                            mContext.getString(R.string.content_this_song_exits_playlist),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // The dialog closes, and AddSongToPlaylistSuccess(true) is posted, whether the
                    // song was added or was already there. LoveSongEvent is posted only when the
                    // name equals DEFAULT_FAVORITE exactly, case included.
                    dialogAddToPlaylist.dismiss()
                    if (favorite.playlistName.equals("DEFAULT_FAVORITE"))
                        EventBus.getDefault().postSticky(LoveSongEvent(true))
                    EventBus.getDefault().postSticky(
                        AddSongToPlaylistSuccess(true)
                    )
                }

                override fun onMenuClick(favorite: PlaylistItem, view: View) {
                }
            })

        // The list is read fresh from the database each time the dialog opens. That is how a newly
        // created playlist appears when onCreatePlaylistConfirmed reopens this dialog.
        val listPlaylist: ArrayList<PlaylistItem> =
            favoriteDao.getCustomPlaylists()
        playlistAdapter.notifyDataSetChanged()
        playlistAdapter.setItems(listPlaylist)


        playlistRcv.setHasFixedSize(false)
        // setHasFixedSize(false) leaves the list free to change size as its items change.
        playlistRcv.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        playlistRcv.adapter = playlistAdapter
        dialogAddToPlaylist.show()
    }

    /**
     * The add dialog closes first, so only one dialog is on screen. Focus goes to the text field
     * before show, and SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open with the dialog.
     */
    private fun showCreatePlaylistDialog(dialogAddToPlaylist: Dialog, musicItem: MusicItem, view: View) {
        dialogAddToPlaylist.dismiss()
        val dialogEditText = Dialog(mContext)
        dialogEditText.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditText.setContentView(R.layout.dialog_editext_border)
        dialogEditText.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogEditText.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val btnNo = dialogEditText.findViewById<View>(R.id.btnCancel) as Button
        val btnYes = dialogEditText.findViewById<View>(R.id.btnOk) as Button
        val createEdittext = dialogEditText.findViewById<View>(R.id.edt_content) as EditText
        // Confirm goes to onCreatePlaylistConfirmed with the field, song and dialog; cancel only
        // closes the dialog, leaving the add dialog closed too.
        btnYes.setOnClickListener { onCreatePlaylistConfirmed(createEdittext, musicItem, dialogEditText, it) }
        btnNo.setOnClickListener { dismissEditTextDialog(dialogEditText, it) }



        createEdittext.requestFocus()
        val window = dialogEditText.window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialogEditText.show()

    }

    private fun dismissEditTextDialog(dialogEditText: Dialog, view: View) {
        dialogEditText.dismiss()
    }

    /**
     * An empty name shows an error and keeps the dialog open; a name of only spaces is not empty
     * and goes on to addPlaylist. A false result is shown as a duplicate warning, again keeping
     * the dialog open for another try.
     */
    private fun onCreatePlaylistConfirmed(createEdittext: EditText, musicItem: MusicItem, dialogEditText: Dialog, view: View) {
        val playlistName = createEdittext.text.toString()
        if (playlistName.isNotEmpty()) {
            val isSuccess = favoriteDao.addPlaylist(playlistName)
            if (isSuccess) {
                dialogEditText.dismiss()
                // On success the add dialog is reopened so the new playlist can be picked. Its
                // callback does nothing, and the callback given to the first add dialog is not
                // carried over. NewPlaylistCreatedEvent is then posted as sticky.
                showAddToPlaylistDialog(musicItem, object : DialogSelectMusic.OnDialogSelectSongListener {
                    override fun onSongSelected() {
                    }
                })
                EventBus.getDefault().postSticky(NewPlaylistCreatedEvent(true))
            } else {
                Toasty.warning(mContext, mContext.getString(R.string.txt_duplicate_playlist), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toasty.error(mContext, mContext.getString(R.string.txt_empty_playlist), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the main thread. Because the subscription is sticky, an earlier
     * ChangeStatusPlayVideoEvent still held by EventBus is delivered as soon as the sheet
     * registers, which closes the sheet at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onStatusPlayingChange(event: ChangeStatusPlayVideoEvent) {
        dismiss()
    }


}
