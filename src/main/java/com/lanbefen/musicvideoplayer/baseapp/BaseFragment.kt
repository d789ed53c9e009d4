/*
 * Shared base for the app's fragments. In onCreate it opens the favorite-music database helpers
 * and registers with EventBus, and it unregisters in onDestroy; onViewCreated then calls the
 * subclass's setupViews. Deletes go through onDeleteFileRequest or deleteVideo, which store the
 * item in songToDelete or videoToDelete. Below API 30 the file is deleted directly; from API 30 a
 * MediaStore delete request is launched, and onActivityResult finishes the cleanup and posts
 * sticky events. Ringtone and audio-editor flows park their item in pendingMusicItem or
 * pendingResumeMusicItem while the user grants WRITE_SETTINGS, and onResume picks them up once
 * Settings.System.canWrite is true.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.DeleteVideoEvent
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RefreshDataEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnDeleteFileRequestListener
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PlaylistItem
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.ActivityEditorAudio
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityVideoPlayer

import es.dmoral.toasty.Toasty

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseFragment : Fragment(),
    OnDeleteFileRequestListener {

    /**
     * Request codes for startIntentSenderForResult, matched in onActivityResult. The three values
     * differ, so at most one branch there acts on a given result.
     */
    val videoDeleteRequestCode: Int = 999
    val songDeleteRequestCode: Int = 111
    /**
     * In this class refreshRequestCode is only read in onActivityResult. A result with this code
     * gets a toast and a RefreshDataEvent but no database cleanup.
     */
    val refreshRequestCode: Int = 112
    private lateinit var favoriteSqliteHelper: FavoriteSqliteHelperDatabase
    /**
     * Set by onDeleteFileRequest and read when the API 30+ delete dialog returns. It is cleared
     * only after a RESULT_OK song result, so after a cancel it keeps the old item until the next
     * request overwrites it.
     */
    var songToDelete: MusicItem? = null
    lateinit var preferenceUtils: PreferenceUtils
    /**
     * Counterpart of songToDelete for videos: set by deleteVideo and cleared in onActivityResult
     * after a RESULT_OK video result.
     */
    private var videoToDelete: VideoItem? = null
    lateinit var favoriteDao: FavoriteMusicDatabase
    /**
     * Item waiting for the audio editor while the user grants WRITE_SETTINGS. onResume opens the
     * editor with it once canWrite is true, and openAudioEditor clears it.
     */
    var pendingMusicItem: MusicItem? = null
    /**
     * Item to be set as ringtone in onResume once WRITE_SETTINGS is granted. This class only reads
     * and clears it; it is assigned from outside.
     */
    var pendingResumeMusicItem: MusicItem? = null

    /**
     * Runs from onViewCreated, so the view hierarchy already exists when subclasses look up their
     * views.
     */
    abstract fun setupViews()

    /** Drops the views a subclass cached; called when its view hierarchy goes. */
    open fun clearViewCache() {}

    /**
     * The database helpers are built before EventBus.register because sticky events can be
     * delivered during register, and subscribers may already need favoriteDao.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.favoriteSqliteHelper = FavoriteSqliteHelperDatabase(this.requireContext())
        this.favoriteDao = FavoriteMusicDatabase(requireContext(), favoriteSqliteHelper)
        preferenceUtils = PreferenceUtils()
        EventBus.getDefault().register(this)
    }

    /**
     * With BIND_AUTO_CREATE the service is created if it is not running. onServiceConnected
     * arrives later on the main thread, so the binder is not available when this returns.
     */
    open fun bindMusicService(connection: ServiceConnection) {
        val intent = Intent(context, MusicPlayerService::class.java)
        requireContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    open fun bindVideoService(connection: ServiceConnection) {
        val intent = Intent(requireContext(), VideoPlayerService::class.java)
        requireContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * unbindService throws when the connection is not bound. The exception is swallowed, so this
     * can be called before any bind or more than once.
     */
    open fun unbindMusicService(connection: ServiceConnection) {
        try {
            requireContext().unbindService(connection)
        } catch (ignored: Exception) {
        }
    }

    open fun bindYoutubeService(connectionVideo: ServiceConnection) {
        val intent = Intent(requireContext(), YoutubePlayerService::class.java)
        requireActivity().bindService(intent, connectionVideo, Context.BIND_AUTO_CREATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * For a null message, toString() gives the text "null". The toast sits at the bottom, offset
     * 100 pixels upward.
     */
    fun showDeleteSuccessToast(message: String?) {
        val toast = Toasty.success(requireContext(), message.toString(), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.BOTTOM, 0, 100)
        toast.show()
    }


    /**
     * The three request codes are handled independently, and each branch acts only on RESULT_OK,
     * so a cancelled system dialog changes nothing. Events are posted sticky so subscribers that
     * register later still receive them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == songDeleteRequestCode && Activity.RESULT_OK == resultCode) {
            // Only a confirmed delete takes the song out of every playlist table.
            songToDelete?.let { song ->
                FavoriteMusicDatabase(requireContext(), FavoriteSqliteHelperDatabase(requireContext())).getPlaylists().forEach {
                    PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(requireContext(), it.favoriteId)).removeSong(song)
                }
            }
            showDeleteSuccessToast(getString(R.string.txt_delete_success));
            songToDelete?.let { EventBus.getDefault().postSticky(DeleteSongEvent(it)) }
            // This is posted even when songToDelete is null, so lists reload after any confirmed
            // song delete.
            EventBus.getDefault().postSticky(RefreshDataEvent(true))
            // Cleared so that a later result cannot act on this song again.
            songToDelete = null
        }

        // Only a toast and a refresh; no item or table is touched in this branch.
        if (requestCode == refreshRequestCode && Activity.RESULT_OK == resultCode) {
            showDeleteSuccessToast(getString(R.string.txt_delete_success));
            EventBus.getDefault().postSticky(RefreshDataEvent(true))
        }

        // The favorite row is removed by VIDEO_ID only after confirmation. Unlike the song branch,
        // no RefreshDataEvent is posted here.
        if (requestCode == videoDeleteRequestCode && Activity.RESULT_OK == resultCode) {
            videoToDelete?.let {
                FavoriteVideoSqLiteHelperDatabase(requireContext()).writableDatabase.delete("FAVORITE_VIDEO", "VIDEO_ID = ?", arrayOf(it.videoId.toString()))
            }
            showDeleteSuccessToast(getString(R.string.txt_delete_success));
            videoToDelete?.let { EventBus.getDefault().postSticky(DeleteVideoEvent(it)) }
            videoToDelete = null
        }

    }


    /**
     * Pairs with register in onCreate. EventBus holds a reference to each registered subscriber,
     * so without this the fragment would still receive events after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override
    fun onDestroyView() {
        super.onDestroyView()
    }

    fun openVideoPlayer() {
        val intent = Intent(requireActivity(), ActivityVideoPlayer::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        requireActivity().startActivity(intent)
    }

    /**
     * Below API 30 the song is removed from every playlist table before the file is deleted; from
     * API 30 onActivityResult removes it once the user confirms the system dialog.
     */
    override fun onDeleteFileRequest(musicItem: MusicItem) {
        // Stored before anything else so onActivityResult can finish the cleanup when the
        // confirmation dialog returns.
        songToDelete = musicItem

        // A fresh helper and DAO are built here rather than reusing the fields from onCreate.
        // getPlaylists yields each playlist so its own song table can be cleared.
        val dbPlayList = FavoriteSqliteHelperDatabase(requireContext())
        val favoriteDao =
            FavoriteMusicDatabase(requireContext(), dbPlayList)
        val listPlaylist: List<PlaylistItem> = favoriteDao.getPlaylists()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) for (playlistItem in listPlaylist) {
            // Each playlist has its own table, selected by favoriteId. Rows match SONG_ID as text:
            // id 42 deletes rows where SONG_ID = "42".
            val dbPlayList = PlaylistSongSqLiteHelperDatabase(requireContext(), playlistItem.favoriteId)
            val db = dbPlayList.writableDatabase
            db.delete(dbPlayList.tableName, "SONG_ID = ?", arrayOf(musicItem.id.toString()))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            val file = File(musicItem.path)

            val contentResolver = requireContext().contentResolver

            // Looks up the MediaStore _ID of the file by its DATA path in the Files collection. If
            // several rows match, the last one read wins; if none match, mediaId stays 0.
            val cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID),
                MediaStore.Files.FileColumns.DATA + "=?", arrayOf(musicItem.path),
                null
            )
            var mediaId = 0L

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                    mediaId = id.toLong()
                }
            }
            val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external"), mediaId)

            val uriList: MutableList<Uri> = ArrayList()
            uriList.add(uri)

            MediaStore.createDeleteRequest(requireContext().contentResolver, uriList).intentSender
            // createDeleteRequest returns a PendingIntent whose system dialog asks the user to
            // confirm deleting every URI in the list.
            val pi = MediaStore.createDeleteRequest(requireContext().contentResolver, uriList)

            try {
                // Fragment.startIntentSenderForResult delivers the outcome to this fragment's
                // onActivityResult with songDeleteRequestCode.
                startIntentSenderForResult(
                    pi.intentSender,
                    songDeleteRequestCode, null, 0, 0, 0, null
                )

            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }
        } else {
            // Below API 30 the file is removed through AppUtils without launching a delete
            // request; the playlist rows were already cleared above.
            AppUtils.deleteSong(requireContext(), musicItem)
        }
    }

    open fun deleteVideo(item: VideoItem) {

        // Below API 30 the favorite-video row is deleted here; from API 30 onActivityResult deletes
        // it once the user confirms.
        videoToDelete = item

        val db = FavoriteVideoSqLiteHelperDatabase(requireContext()).getWritableDatabase()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) db.delete(
            "FAVORITE_VIDEO",
            "VIDEO_ID = ?",
            arrayOf(item.videoId.toString())
        )


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            val contentResolver = requireContext().contentResolver

            // The same path-to-_ID lookup as for songs, with the ID then applied to the Video
            // collection.
            val cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns._ID),
                MediaStore.Files.FileColumns.DATA + "=?", arrayOf(item.path),
                null
            )
            var mediaId = 0L

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                    mediaId = id.toLong()
                }
            }
            val uri = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri("external"), mediaId)

            val uriList: MutableList<Uri> = ArrayList()
            uriList.add(uri)

            MediaStore.createDeleteRequest(requireContext().contentResolver, uriList).intentSender
            val pi = MediaStore.createDeleteRequest(requireContext().contentResolver, uriList)

            try {
                // The outcome returns with videoDeleteRequestCode, which the video branch of
                // onActivityResult handles.
                startIntentSenderForResult(
                    pi.intentSender,
                    videoDeleteRequestCode, null, 0, 0, 0, null
                )

            } catch (e: IntentSender.SendIntentException) {
                e.printStackTrace()
            }
        } else {
            AppUtils.deleteVideo(requireContext(), item)
        }
    }

    /**
     * Opens the system screen where the user grants WRITE_SETTINGS for this package. The item is
     * kept in pendingMusicItem so onResume can open the audio editor after the user comes back.
     */
    fun requestWriteSettingsPermission(musicItem: MusicItem?) {
        val writeSettings = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        writeSettings.data = Uri.parse("package:" + requireContext().packageName)
        writeSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        requireActivity().startActivity(writeSettings)

        pendingMusicItem = musicItem
    }

    /**
     * Marks the file as a ringtone in MediaStore and makes it the default ringtone; a null path
     * returns at once. From API 29 a new audio entry is inserted and the file's bytes are copied
     * into it. Below that, the existing entry for the path is updated in place.
     */
    open fun setAsRingtone(musicItem: MusicItem) {
        if (musicItem.path == null) {
            return
        }
        val file = File(musicItem.path)

        // From API 29 the entry is created by insert and filled through openOutputStream, instead
        // of pointing DATA at the existing file as the older branch does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Set the flag in the database to mark this as a ringtone
            // Set a ringtone
            val resolver = context?.contentResolver
            val uri: Uri?
            // Insert it into the database
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.TITLE, file.name)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // If the resolver is null or the insert fails, uri is null. uri!! then throws, and
                // the outer catch skips the copy.
                uri = resolver?.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)
                try {
                    context?.contentResolver?.openOutputStream(uri!!).use { outputStream ->
                        try {
                            // The whole file is read into one buffer of file.length() bytes and
                            // written in a single call; a 4 MB file needs a 4 MB array.
                            val buffer = ByteArray(file.length().toInt())
                            val bufferedInputStream = BufferedInputStream(FileInputStream(file))
                            bufferedInputStream.read(buffer, 0, buffer.size)
                            bufferedInputStream.close()
                            outputStream!!.write(buffer)
                            outputStream.close()
                            outputStream.flush()
                        } catch (e: IOException) {
                        }
                    }
                } catch (e: Exception) {
                }

                try {
                    // setActualDefaultRingtoneUri needs WRITE_SETTINGS. Without it, the exception
                    // is caught and no success toast is shown.
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri)
                    showToast(R.string.txt_success)
                } catch (t: Exception) {
                    t.printStackTrace()
                }
            }
        } else {
            // Below API 29 the values include DATA with the real file path, so the existing row
            // for that path is updated rather than a copy being made.
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            values.put(MediaStore.MediaColumns.TITLE, musicItem.title)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, musicItem.title)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
            values.put(MediaStore.MediaColumns.SIZE, file.length())
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true)

            val resolver = context?.contentResolver

            // Chooses the internal or external audio collection according to where the path lies.
            val uri = MediaStore.Audio.Media.getContentUriForPath(musicItem.path!!)
            var cursor: Cursor? = null

            if (uri != null && resolver != null) {
                cursor = resolver.query(
                    uri,
                    null,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(musicItem.path),
                    null
                )
            }

            // Proceeds only when a row exists for the path. With a null projection, column 0 of
            // that row is read as its id.
            if (cursor != null && cursor.moveToFirst() && cursor.count > 0) {
                val id = cursor.getString(0)
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                context?.contentResolver?.update(
                    uri!!,
                    values,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(musicItem.path)
                )

                val newUri: Uri = ContentUris.withAppendedId(uri!!, id.toLong())
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri)

                    showToast(R.string.txt_success)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                cursor.close()
            }
        }
    }

    /**
     * Opens the audio editor for the item once WRITE_SETTINGS is granted. Without the grant, the
     * item stays in pendingMusicItem and the settings screen opens. Below API 23 no runtime check
     * is made and the editor opens at once.
     */
    open fun setRingtoneWithPermissionCheck(musicItem: MusicItem?) {
        pendingMusicItem = musicItem
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                context?.let { openAudioEditor(it, pendingMusicItem) }
                pendingMusicItem = null
            } else {
                showToast(R.string.content_need_permission)
                requestWriteSettingsPermission(musicItem)
            }
        } else {
            context?.let { openAudioEditor(it, pendingMusicItem) }
        }
    }

    fun showToast(messageResource: Int) {
        Toasty.success(requireContext(), this.getString(messageResource), Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes path, title and artist as extras, with MediaStore column names as the keys for title
     * and artist; a null item sends null extras. Clearing pendingMusicItem here stops onResume
     * from opening the editor a second time.
     */
    fun openAudioEditor(context: Context, musicItem: MusicItem?) {
        val intent = Intent(context, ActivityEditorAudio::class.java)
        intent.putExtra("path", musicItem?.path)
        intent.putExtra(MediaStore.MediaColumns.TITLE, musicItem?.title)
        intent.putExtra(MediaStore.Audio.AudioColumns.ARTIST, musicItem?.artist)

        context.startActivity(intent)

        pendingMusicItem = null
    }

    /**
     * Continues whichever flow was waiting on WRITE_SETTINGS: first the audio editor for
     * pendingMusicItem, then setAsRingtone for pendingResumeMusicItem. If permission is still
     * missing, both stay pending and are retried on the next resume.
     */
    override fun onResume() {
        super.onResume()
        if (pendingMusicItem != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(context)) {
                    context?.let { openAudioEditor(it, pendingMusicItem) }
                    pendingMusicItem = null
                }
            } else {
                context?.let { openAudioEditor(it, pendingMusicItem) }
                pendingMusicItem = null
            }
        }

        if (pendingResumeMusicItem != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(context)) {
                    setAsRingtone(pendingResumeMusicItem!!)
                    pendingResumeMusicItem = null
                }
            } else {
                setAsRingtone(pendingResumeMusicItem!!)
                pendingResumeMusicItem = null
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun event(event: LoveSongEvent) {
    }

    /**
     * Shows a centred, full-width dialog with a transparent background. Cancel dismisses it;
     * Access opens the overlay-permission settings for this package and then dismisses it.
     */
    fun showMaskPermissionDialog() {
        val dialogMaskPermission = Dialog(requireContext())
        dialogMaskPermission.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogMaskPermission.setContentView(R.layout.dialog_mask_permission)

        val window = dialogMaskPermission.window!!
        val wlp = window.attributes

        wlp.gravity = Gravity.CENTER
        window.attributes = wlp
        dialogMaskPermission.setCancelable(true)

        dialogMaskPermission.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        dialogMaskPermission.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        val cancel = dialogMaskPermission.findViewById<View>(R.id.btnCancel) as Button
        val access = dialogMaskPermission.findViewById<View>(R.id.btnAccess) as Button

        cancel.setOnClickListener { view: View? ->
            dismissMaskDialog(dialogMaskPermission, view)
        }

        access.setOnClickListener { view: View? ->
            openOverlaySettings(this, dialogMaskPermission, view)
        }
        dialogMaskPermission.show()
    }

    companion object {
        private fun dismissMaskDialog(dialog: Dialog, view: View?) {
            dialog.dismiss()
        }

        /**
         * The settings result returns to this fragment's onActivityResult with request code 1,
         * which none of its branches match. Below API 23 only the dismiss happens.
         */
        private fun openOverlaySettings(fragment: BaseFragment, dialog: Dialog, view: View?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + fragment.context?.packageName)
                    ), 1
                )
            }
            dialog.dismiss()
        }
    }
}
