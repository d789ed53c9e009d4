/*
 * Lists the audio files in a ringtone folder under the public Ringtones directory, lets the user
 * preview one at a time, and offers set, delete and share actions for each. setupViews builds the
 * adapter and starts FolderTrackLoaderAsync, and its onSongsLoaded callback fills the list. A
 * click creates a fresh MediaPlayer that prepares asynchronously and starts in onPrepared once
 * audio focus is granted. stopPlayback tears down both the player and the list highlight; it runs
 * before each item action, on completion, on pause and on tab change. EventBus subscribers reload
 * the list after a ringtone is created and drop deleted songs from it.
 */
package com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.child

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.IntentSender
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.RingtoneRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.FavoriteSqliteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.ChangeTabRingtoneEvent
import com.lanbefen.musicvideoplayer.eventbus.DeleteSongEvent
import com.lanbefen.musicvideoplayer.eventbus.RingtoneCreateEvent
import com.lanbefen.musicvideoplayer.listenercallback.loadercallback.SongLoaderCallback
import com.lanbefen.musicvideoplayer.loaderasync.FolderTrackLoaderAsync
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.utils.AppUtils
import com.lanbefen.musicvideoplayer.utils.FileProvider
import com.lanbefen.musicvideoplayer.view.bottomsheet.BottomSheetMoreRingtone
import java.io.File
import kotlinx.android.synthetic.main.new_ringtone_fragment.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FragmentRingtoneManager :
    BaseFragment(),
    SongLoaderCallback,
    RingtoneRcvAdapter.OnRingtoneItemClickListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    AudioManager.OnAudioFocusChangeListener {

    private var audioManager: AudioManager? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * True only when a focus loss paused the preview, so regaining focus resumes that playback and
     * not one the user stopped.
     */
    private var pausedByFocus = false

    private var adapter: RingtoneRcvAdapter? = null
    /**
     * Assigned in loadSongs, so it is usable only after setupViews has run.
     */
    private lateinit var songLoader: FolderTrackLoaderAsync
    /**
     * Local copy of the last loaded list; the adapter's own items list is rebuilt from it.
     */
    private var musicItems: ArrayList<MusicItem> = ArrayList()

    /**
     * Folder scanned for ringtones, resolved once per fragment instance under the shared Ringtones
     * directory.
     */
    private val ringtoneDirPath: String = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
        "MYPLAYER Ringtone"
    ).path

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_ringtone_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun setupViews() {
        Log.e("PathRingtone", ringtoneDirPath)
        // Must be set before any click, since onItemClick and onPrepared dereference audioManager
        // with !!.
        audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        adapter = RingtoneRcvAdapter(requireContext(), this)
        rvNewRingtone.setHasFixedSize(true)
        rvNewRingtone.layoutManager = LinearLayoutManager(requireContext())
        rvNewRingtone.adapter = adapter
        loadSongs()
    }

    /**
     * Creates a new loader on each call, so a reload after a ringtone is created replaces the
     * previous one; results arrive through onSongsLoaded with sortOrder set to the MediaStore
     * title_key column.
     */
    private fun loadSongs() {
        songLoader = FolderTrackLoaderAsync(requireContext(), ringtoneDirPath, this)
        songLoader.sortOrder = "title_key"
        songLoader.loadInBackground()
    }

    /**
     * Clearing before adding means repeated loads replace the rows instead of duplicating them.
     */
    override fun onSongsLoaded(musicItemList: ArrayList<MusicItem>) {
        musicItems.clear()
        musicItems.addAll(musicItemList)
        adapter?.apply {
            selectionMode = true
            notifyDataSetChanged()
        }
        adapter?.apply {
            items.clear()
            items.addAll(musicItems)
            notifyDataSetChanged()
        }
    }

    override fun onItemClick(position: Int, musicItem: MusicItem) {
        // The earlier preview is released first, so at most one MediaPlayer is held at a time.
        stopPlayback()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnCompletionListener(this)
        mediaPlayer?.setOnErrorListener(this)
        mediaPlayer?.setOnPreparedListener(this)
        val path = musicItem.path
        // If the file is missing, focus is refused or setDataSource throws, the new player is
        // never prepared and nothing plays, yet the row is still marked selected below.
        if (File(path).exists()) {
            try {
                val result = audioManager!!.requestAudioFocus(
                    this@FragmentRingtoneManager,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mediaPlayer?.setDataSource(path)
                    // prepareAsync returns at once; playback starts later in onPrepared.
                    mediaPlayer?.prepareAsync()
                }
            } catch (ignored: java.lang.Exception) {
            }
        }

        adapter?.apply {
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    override fun onMoreClick(musicItem: MusicItem, position: Int) {
        BottomSheetMoreRingtone(object : BottomSheetMoreRingtone.OnDialogMoreRingtoneListener {
            override fun onSetRingtone() {
                stopPlayback()
                pendingResumeMusicItem = musicItem
                // On M and later, when Settings.System.canWrite is false, the item stays in
                // pendingResumeMusicItem and requestWriteSettingsPermission is called instead of
                // setting the ringtone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        pendingResumeMusicItem?.let { setAsRingtone(it) }
                        pendingResumeMusicItem = null
                    } else {
                        showToast(R.string.content_need_permission)
                        requestWriteSettingsPermission(null)
                    }
                } else {
                    setAsRingtone(musicItem)
                    pendingResumeMusicItem = null
                }
            }

            override fun onDeleteRingtone() {
                stopPlayback()
                songToDelete = musicItem
                val activity = requireActivity()
                // Before the file is handled, rows with this song's id are deleted from each
                // playlist table, one table per entry that getPlaylists returns.
                val favoriteDao = FavoriteMusicDatabase(activity, FavoriteSqliteHelperDatabase(activity))

                //delete from playlist
                for (favorite in favoriteDao.getPlaylists()) {
                    val playlistDatabase = PlaylistSongSqLiteHelperDatabase(activity, favorite.favoriteId)
                    val tableName: String = playlistDatabase.tableName
                    playlistDatabase.writableDatabase.delete(
                        tableName,
                        "SONG_ID = ?",
                        arrayOf(musicItem.id.toString())
                    )
                }

                // From Android R the app asks MediaStore for a user-confirmed delete; the answer
                // comes back as a result for songDeleteRequestCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val fdelete: File = File(musicItem.path)
                    val mediaStoreUris: MutableList<Uri> = ArrayList()

                    // Look up the MediaStore id of the file by its path
                    val cr: ContentResolver = requireContext().contentResolver
                    val where = "_data=?"
                    val selectionArgs = arrayOfNulls<String>(1)
                    selectionArgs[0] = musicItem.path
                    val queryUri: Uri = MediaStore.Files.getContentUri("external")

                    var mediaStoreId: Long = 0
                    val projection = arrayOf(
                        "_id"
                    )
                    // The MediaStore id is found by the _data path; if several rows match, the
                    // last one wins, and if none match, mediaStoreId stays 0.
                    cr.query(queryUri, projection, where, selectionArgs, null)?.let {
                        while (it.moveToNext()) {
                            mediaStoreId =
                                it.getString(it.getColumnIndex("_id")).toLong()
                        }
                    }
                    val mediaStoreUri: Uri =
                        ContentUris.withAppendedId(
                            MediaStore.Audio.Media.getContentUri("external"),
                            mediaStoreId
                        )
                    mediaStoreUris.add(mediaStoreUri)

                    MediaStore.createDeleteRequest(requireActivity().contentResolver, mediaStoreUris).intentSender

                    val intent =
                        MediaStore.createDeleteRequest(
                            requireActivity().contentResolver,
                            mediaStoreUris
                        )

                    try {
                        // Started from the fragment, so the confirmation result is delivered to
                        // this fragment rather than only to the activity.
                        this@FragmentRingtoneManager.startIntentSenderForResult(
                            intent.intentSender,
                            songDeleteRequestCode,
                            null,
                            0,
                            0,
                            0,
                            null
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                } else {
                    AppUtils.deleteSong(requireActivity(), musicItem)
                }
            }


            override fun onShareRingtone() {
                stopPlayback()
                val path = musicItem.path
                // Nothing is shared when the item has no path.
                path?.let { FileProvider().shareFile(requireContext(), it) }
            }
        }).show(parentFragmentManager, "more_ringtone")
    }

    /*
    * DELETE SONG CALLBACK
    * */

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDeleteSong(item: DeleteSongEvent) {// Update RCV after deleting
        adapter?.let {
            // indexOf relies on MusicItem equality; if the event carries a different instance, the
            // else branch matches rows by id instead.
            val index = it.items.indexOf(item.musicItem)
            if (index != -1) {
                it.items.remove(item.musicItem)
                it.notifyItemRemoved(index)
                // Rebinds the rows after the removed one so their positions are refreshed.
                it.notifyItemRangeChanged(index, it.itemCount)
            } else {
                // Walking backward keeps unvisited indices valid after removeAt, e.g. ids [5, 7,
                // 5] with id 5 removes index 2, then index 0, leaving [7].
                for (i in it.items.indices.reversed()) {
                    if (item.musicItem.id == it.items[i].id) {
                        it.items.removeAt(i)
                        it.notifyItemRemoved(i)
                        it.notifyItemRangeChanged(i, it.itemCount)
                    }
                }
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onNewRingtoneCreate(item: RingtoneCreateEvent) {// Reload the list after a ringtone is created
        // Sticky events are redelivered whenever a subscriber registers; posting a sticky false
        // replaces the true one, so each creation reloads the list once.
        if (item.isCreate) {
            loadSongs()
            EventBus.getDefault().postSticky(RingtoneCreateEvent(false))
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPageChange(event: ChangeTabRingtoneEvent) {// Stop the preview when the tab changes
        if (event.isChange)
            stopPlayback()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Other changes, such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, pause without setting
        // pausedByFocus, so a later AUDIOFOCUS_GAIN does not resume that playback.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resume playback only if paused by losing focus
                if (pausedByFocus && !isPlaying) {
                    pausedByFocus = false
                    mediaPlayer?.start()
                }
            }

            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Pause playback when losing focus
                if (isPlaying) {
                    pausedByFocus = true
                    mediaPlayer?.pause()
                }
            }

            // Any other focus change pauses playback
            else -> mediaPlayer?.pause()
        }
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        // The prepared player is stored back in the field and its listeners are set again before
        // playback begins.
        this.mediaPlayer = mediaPlayer
        this.mediaPlayer?.setOnPreparedListener(this)
        this.mediaPlayer?.setOnCompletionListener(this)
        this.mediaPlayer?.setOnErrorListener(this)
        if (isPlaying) {
            // Already playing, pause instead of starting again
            this.mediaPlayer?.pause()
        } else {
            // Request audio focus before starting playback
            val result = audioManager!!.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )

            // Focus is requested a second time here, after the request in onItemClick, and start
            // runs only if it is granted.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                this.mediaPlayer?.start()
            }
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not then call onCompletion;
     * the player stays held until the next stopPlayback.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return true
    }

    override fun onCompletion(mp: MediaPlayer?) {
        // A finished preview releases the player and clears the highlighted row, so the next click
        // starts from a fresh player.
        stopPlayback()
    }

    private fun stopPlayback() {// Stop playing media
        // stop() throws when the player never reached a prepared state, so it runs only while
        // playing; reset() and release() then free the player in any state. Errors are only logged.
        try {
            if (mediaPlayer != null) {
                if (isPlaying) mediaPlayer?.stop()
                mediaPlayer?.reset()
                mediaPlayer?.release()
                // Nulling the field makes later calls to isPlaying and stopPlayback see no player.
                mediaPlayer = null
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Clear the playing item in the list
        adapter?.apply {
            // -1 leaves no row highlighted.
            selectedPosition = -1
            notifyDataSetChanged()
        }
    }

    // Helper to check if currently playing
    private val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying == true

    /**
     * Leaving the screen always stops and releases the preview, whatever state the player is in.
     */
    override fun onPause() {
        super.onPause()
        stopPlayback()
    }
}
