/*
 * Shows the music service's play queue as a list the user can reorder by dragging. onCreate builds
 * the adapter, the list and the drag-sort helper. attachMusicService links the adapter to the
 * service and fills it. Drags, taps and removals are applied to the service's playlist and
 * currentIndex, and adapter positions are used as queue indices, so the list order must mirror the
 * playlist.
 */
package com.lanbefen.musicvideoplayer.view.activity.player

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.NowPlayingRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.listenercallback.OnMusicItemClickListenerCallback
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.view.dialog.DialogSelectMusic
import com.lanbefen.musicvideoplayer.widget.DragSortRecycler

class NowPlayingMusicActivity : BaseActivity(), OnMusicItemClickListenerCallback {
    lateinit var nowPlayingAdapter: NowPlayingRcvAdapter
    /**
     * Nullable but created empty; it is filled only in attachMusicService.
     */
    private var lstSong: ArrayList<MusicItem>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_now_playing_music)
        applyThemeOverlay(findViewById<ImageView>(R.id.imgTheme), findViewById<View>(R.id.blackTspView))
        // The last argument lets the adapter scroll the list to a position it chooses.
        nowPlayingAdapter =
            NowPlayingRcvAdapter(
                this,
                this
            ) { position -> findViewById<RecyclerView>(R.id.rvNowPlaying).scrollToPosition(position) }
        findViewById<RecyclerView>(R.id.rvNowPlaying).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvNowPlaying).setLayoutManager(
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        )
        findViewById<RecyclerView>(R.id.rvNowPlaying).setAdapter(nowPlayingAdapter)
        val dragSortRecycler = DragSortRecycler()
        // Drags start only from the btnDrag view in a row.
        dragSortRecycler.setViewHandleId(R.id.btnDrag)
        // Adapter positions are passed straight to moveItem, and nothing moves while the service
        // is not connected.
        dragSortRecycler.setOnItemMovedListener { from, to ->
            musicService?.moveItem(from, to)
        }
        findViewById<RecyclerView>(R.id.rvNowPlaying).addItemDecoration(dragSortRecycler)
        findViewById<RecyclerView>(R.id.rvNowPlaying)
            .addOnItemTouchListener(dragSortRecycler)
        // The drag helper also gets the list's scroll events.
        findViewById<RecyclerView>(R.id.rvNowPlaying)
            .setOnScrollListener(dragSortRecycler.getScrollListener())
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v: View? -> onBackPressed() }
        findViewById<Button>(R.id.btnClearAll)
            .setOnClickListener {
                // Only the service is told to clear; the list is not refreshed here.
                musicService?.clearQueue()
            }
        findViewById<Button>(R.id.btnAddSongToPlaylist)
            .setOnClickListener {
                // The dialog gets at most one song, the current item, and the list is empty when
                // nothing is playing. The selection callback is empty, so nothing follows a
                // selection on this screen.
                val songs = ArrayList<MusicItem>()
                musicService?.getCurrentItem()?.let { item -> songs.add(item) }
                DialogSelectMusic.createDialog(
                    this, songs,
                    object : DialogSelectMusic.OnDialogSelectSongListener {
                        override fun onSongSelected() {
                        }
                    }
                ).show()
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The zoom animation is applied after super has started finishing the activity.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
    }

    override fun attachMusicService() {
        // lstSong is refilled with a copy of the service's playlist elements, so later queue edits
        // do not reach it until the next attach.
        musicService?.let { service ->
            // Update nowPlayingAdapter reference and trigger update
            service.nowPlayingAdapter = nowPlayingAdapter
            musicService?.updateNowPlayingAdapter()
            lstSong?.clear()
            musicService?.playlist?.let { lstSong?.addAll(it) }
            lstSong?.let { nowPlayingAdapter.setItems(it) }
        }
    }

    override fun onItemClick(song: MusicItem, position: Int) {
        // The position is used directly as the queue index, so adapter order must match playlist.
        musicService?.currentIndex = position
        // Plays whatever item the new index points to in the service's playlist.
        musicService?.playCurrentSong()
    }

    override fun onMoreClick(song: MusicItem, position: Int, view: View) {
        // The current song, matched by path, is never removed. For other songs, removing one
        // before the current index shifts that index down so it keeps the same song. For example,
        // with currentIndex 5, removing position 2 gives 4; removing position 7 leaves 5.
        // remove(song) drops the first equal element, while position drives the index change.
        if (song.path != musicService?.getCurrentItem()?.path) {
            musicService?.let { service ->
                service.playlist.remove(song)
                if (position < service.currentIndex) service.currentIndex = service.currentIndex - 1
                service.nowPlayingAdapter?.setItems(service.playlist)
            }
        }
    }

    /**
     * These callbacks are left empty because this screen only uses the music service.
     */
    override fun attachVideoService() {
    }

    override fun onMusicServiceDisconnected() {
    }

    override fun onVideoServiceDisconnected() {
    }

    override fun updateBottomPlayer() {
    }

    override fun onYoutubeServiceDisconnected() {
    }
}
