/*
 * Builds a per-song "more" popup menu and carries out the chosen action. Actions include queueing
 * through MusicPlayerService, adding to a playlist through DialogSelectMusic, renaming or deleting
 * through MediaStore, opening ActivityListPreview for the artist, album or folder, and opening the
 * audio editor. showPopupMoreMusicItem inflates the menu and sends each click to
 * onMenuItemSelected with the song wrapped in a one-item list. Rename and delete change MediaStore
 * through the context's content resolver, then post events on the default EventBus and call back
 * the PopUpMoreSongListener.
 */
package com.lanbefen.musicvideoplayer.view.dialog

import android.app.Dialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.models.AlbumItem
import com.lanbefen.musicvideoplayer.models.ArtistItem
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.ActivityEditorAudio
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus

/**
 * The context is used for dialogs, toasts, starting activities and the content resolver. The
 * service may be null, and the listener hears only about renames and deletes.
 */
class PopupMoreMusicItem(private val context: Context, private val musicPlayerService: MusicPlayerService?, private val listener: PopUpMoreSongListener) {

    /**
     * Returns true for every item id, including ids no branch handles, so the popup treats each
     * click as consumed. musicItem drives the single-song actions; listMusicItem is read only by
     * add-to-queue and add-to-playlist.
     */
    fun onMenuItemSelected(musicItem: MusicItem, listMusicItem: ArrayList<MusicItem>, menuItem: MenuItem) : Boolean {
        when (menuItem.itemId) {
            R.id.popmore_play_next -> {
                // Only the tapped song is queued next, not the list; with a null service nothing
                // happens.
                musicPlayerService?.addNextItem(musicItem)
            }

            R.id.popmore_add_to_queue -> {
                // Appends the whole list; when called from the popup, that list holds just the
                // tapped song.
                musicPlayerService?.appendToPlaylist(listMusicItem)
            }

            R.id.popmore_add_into_playlist -> {
                // The dialog works on the whole list, and the success toast appears only when it
                // reports a selection through onSongSelected.
                val dialog = DialogSelectMusic.createDialog(context, listMusicItem,
                    object : DialogSelectMusic.OnDialogSelectSongListener {
                    override fun onSongSelected() {
                        Toasty.success(context, context.getString(R.string.txt_done)).show()
                    }
                })
                dialog.show()
            }

            R.id.popmore_renaming -> {
                // Built by hand: no title bar, a transparent window background so the layout draws
                // its own shape, full width and content height.
                val settingDialog = Dialog(this.context)
                settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                settingDialog.setContentView(R.layout.dialog_rename)
                settingDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                settingDialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val btnCancel = settingDialog.findViewById<Button>(R.id.btnCancel)
                val txtTitle = settingDialog.findViewById<TextView>(R.id.txt_dialog_title)
                val btnRename = settingDialog.findViewById<Button>(R.id.btnOk)
                val txtNewName = settingDialog.findViewById<EditText>(R.id.edt_dialog_newname)
                txtTitle.text = context.getString(R.string.txt_rename)
                btnRename.text = context.getString(R.string.txt_accept)
                // The field starts with the current title so the user edits it rather than
                // retyping it.
                txtNewName.setText(musicItem.title)
                btnCancel.setOnClickListener { v: View ->
                    settingDialog.dismiss()
                }
                btnRename.setOnClickListener { v: View ->
                    val newTitle = txtNewName.text.toString()
                    val valueUpdate = ContentValues()
                    valueUpdate.put(MediaStore.Audio.Media.TITLE, newTitle)
                    // DISPLAY_NAME is a file name: the new title keeps the file's extension.
                    val extension = File(musicItem.path ?: "").extension
                    valueUpdate.put(MediaStore.Audio.Media.DISPLAY_NAME, if (extension.isEmpty()) newTitle else "$newTitle.$extension")
                    // Matches the row by the song's MediaStore _ID and returns how many rows
                    // changed, so 0 means no row was updated.
                    var rowUpdate = context.contentResolver.update(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        valueUpdate,
                        MediaStore.Audio.Media._ID + "=?",
                        arrayOf(
                            musicItem.id.toString()
                        )
                    )
                    if (rowUpdate != 0) {
                        Toasty.success(context, context.getString(R.string.txt_done)).show()
                    } else {
                        Toasty.error(context, context.getString(R.string.txt_cant_rename))
                            .show()
                    }
                    // These steps run whatever the row count. The in-memory title changes, a
                    // refresh is posted and the listener is told, even after the error toast.
                    musicItem.title = newTitle
                    EventBus.getDefault().post(RefreshDataEvent(true))
                    listener.onSongRenamed(musicItem)
                    settingDialog.dismiss()
                }
                // Focus plus SOFT_INPUT_STATE_VISIBLE opens the keyboard on the name field as soon
                // as the dialog shows.
                txtNewName.requestFocus()
                settingDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                settingDialog.show()
            }

            R.id.popmore_go_to_artist -> {
                val intentGoto =
                    Intent(context, ActivityListPreview::class.java)
                // Built only from the song's artist id and name, with 0 for the other two fields,
                // and sent under the key data_artist.
                val artistItem = ArtistItem(
                    musicItem.artistId,
                    musicItem.artist,
                    0,
                    0
                )
                context.startActivity(
                    intentGoto.putExtra(
                        "data_artist",
                        artistItem
                    )
                )
            }

            R.id.popmore_go_to_album -> {
                val intent =
                    Intent(context, ActivityListPreview::class.java)
                val albumItem = AlbumItem(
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
                context.startActivity(
                    intent.putExtra(
                        "data_album",
                        albumItem
                    )
                )
            }

            R.id.popmore_go_to_folder -> {
                val intent =
                    Intent(context, ActivityListPreview::class.java)
                // Sends the song's file path itself under data_goto_folder, not its parent
                // directory.
                intent.putExtra("data_goto_folder", musicItem.path)
                context.startActivity(intent)
            }

            R.id.popmore_edit_song -> {
                // On API 23+ the editor needs the write-settings permission first
                if ((Build.VERSION.SDK_INT >= 23)) {
                    // Checked on every tap. Without the permission the editor is not opened now;
                    // the user must grant access and then choose edit again.
                    if (Settings.System.canWrite(context)) {
                        openAudioEditor(context, musicItem)
                    } else {
                        Toasty.warning(context, context.getString(R.string.content_need_permission)).show()
                        // Opens the system write-settings screen for this app only, identified by
                        // its package name.
                        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        intent.data = Uri.parse("package:" + context.packageName)
                        // NEW_TASK lets the settings screen start even when the context is not an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                } else {
                    openAudioEditor(context, musicItem)
                }
            }

            R.id.popmore_delete -> {
                // Same window setup as the rename dialog: no title, transparent background, full
                // width.
                val dialogDelete = Dialog(this.context)
                dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialogDelete.setContentView(R.layout.dialog_ask_delete_music)
                dialogDelete.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                dialogDelete.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val btnCancel = dialogDelete.findViewById<Button>(R.id.btnCancel)
                val btnDelete = dialogDelete.findViewById<Button>(R.id.btnOk)
                // Only the OK button deletes; cancel just closes the dialog.
                btnDelete.setOnClickListener { v: View -> deleteSong(context, musicItem, dialogDelete, v) }
                btnCancel.setOnClickListener { v: View -> dismissDeleteDialog(dialogDelete, v) }
                dialogDelete.show()
            }

        }
        return true
    }

    /** The song's menu (popup_more_song) at the anchor; its actions apply to this song only. */
    fun showPopupMoreMusicItem(musicItem: MusicItem, anchor: View) {
        val popupMenu = PopupMenu(context, anchor)
        popupMenu.menuInflater.inflate(R.menu.popup_more_song, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { onMenuItemSelected(musicItem, arrayListOf(musicItem), it) }
        popupMenu.show()
    }

    /**
     * The clicked view is ignored; the parameter exists only to match the click listener's shape.
     */
    private fun dismissDeleteDialog(dialogDelete: Dialog, v: View) {
        dialogDelete.dismiss()
    }

    /**
     * Deletes the song file and its MediaStore row, then notifies the bus and the listener. A
     * failed delete shows the error toast and leaves the row, the bus and the listener alone.
     */
    private fun deleteSong(context: Context, musicItem: MusicItem, dialogDelete: Dialog, v: View) {
        // Nothing here runs when the file is already missing; the method then goes straight to the
        // row cleanup at the end.
        val file = File(musicItem.path)
        if (file.exists()) {
            if (file.delete()) {
                // The row is removed by matching its DATA column against the exact path string,
                // using the content URI MediaStore gives for that path.
                musicItem.path?.let { MediaStore.Audio.Media.getContentUriForPath(it) }?.let { uri ->
                    context.contentResolver.delete(
                        uri,
                        MediaStore.Audio.Media.DATA + "=?",
                        arrayOf(
                            musicItem.path
                        )
                    )
                }
                // Only DeleteSongEvent is posted here. RefreshDataEvent, the listener call and the
                // dismiss happen at the end of the method.
                EventBus.getDefault().post(DeleteSongEvent(musicItem))
            } else {
                try {
                    // Tries again through the canonical path, with symlinks and relative parts
                    // resolved. Success is judged by the original File no longer existing, not by
                    // the return value.
                    file.canonicalFile.delete()
                    if (!file.exists()) {
                        musicItem.path?.let { MediaStore.Audio.Media.getContentUriForPath(it) }?.let { uri ->
                            context.contentResolver.delete(
                                uri,
                                MediaStore.Audio.Media.DATA + "=?",
                                arrayOf<String?>(musicItem.path)
                            )
                        }
                        EventBus.getDefault().post(DeleteSongEvent(musicItem))
                        // On this path the user sees two success toasts, this one and the one at
                        // the end of the method.
                        Toasty.success(context, context.getString(R.string.txt_done))
                            .show()
                    }
                } catch (e: IOException) {
                    // An IOException from resolving the canonical path is only logged. The exists
                    // check below then reports the failure.
                    e.printStackTrace()
                }
            }
        }
        // A file still there could not be deleted: its row stays, and the error is shown.
        if (file.exists()) {
            dialogDelete.dismiss()
            Toasty.error(context, context.getString(R.string.txt_cant_delete_file)).show()
            return
        }
        // Runs also when the file was already missing, so a leftover MediaStore row for this path
        // is removed too. After a successful delete above, this repeats a delete that has already
        // been done.
        musicItem.path?.let { MediaStore.Audio.Media.getContentUriForPath(it) }?.let { uri ->
            context.contentResolver.delete(
                uri,
                MediaStore.Audio.Media.DATA + "=?",
                arrayOf<String?>(musicItem.path)
            )
        }
        // Reached when the file is gone, whether deleted here or missing before. The dialog
        // closes, a refresh is posted and the listener is told last.
        dialogDelete.dismiss()
        EventBus.getDefault().post(RefreshDataEvent(true))
        Toasty.success(context, context.getString(R.string.txt_done)).show()
        listener.onSongDeleted(musicItem)
    }

    /**
     * Public so other callers can open the editor directly. A null item sends null path, title and
     * artist extras.
     */
    fun openAudioEditor(context: Context, item: MusicItem?) {
        val editorIntent = Intent(context, ActivityEditorAudio::class.java)
            .putExtra("path", item?.path)
            .putExtra("title", item?.title)
            .putExtra("artist", item?.artist)
        context.startActivity(editorIntent)
    }
    /**
     * Both callbacks receive the same MusicItem the action used; after a rename its title already
     * holds the new name.
     */
    interface PopUpMoreSongListener {
        fun onSongRenamed(musicItem: MusicItem?)
        fun onSongDeleted(musicItem: MusicItem?)
    }
}
