/*
 * Lists the video player's current queue in a sheet and lets a tap jump playback to the chosen
 * entry. The sheet binds to `VideoPlayerService` on every `onResume` and unbinds in `onDestroy`.
 * Each connection copies the service's queue and current index into `NowPlayingVideoRcvAdapter`.
 * The adapter is created in `onViewCreated`, which runs before `onResume`, so it is ready by the
 * time the connection callback needs it.
 */
package com.lanbefen.musicvideoplayer.view.bottomsheet

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.NowPlayingVideoRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseBottomSheetDialog
import com.lanbefen.musicvideoplayer.models.VideoItem
import com.lanbefen.musicvideoplayer.service.VideoPlayerService

class BottomSheetNowPlayingVideo : BaseBottomSheetDialog() {

    /**
     * Staging copy of the service queue. It is cleared and refilled on each connection before
     * being copied into the adapter.
     */
    var videoList = ArrayList<VideoItem>()
    lateinit var adapterNowPlaying: NowPlayingVideoRcvAdapter
    private var playerService: VideoPlayerService? = null
    private var isServiceBound: Boolean = false

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.bts_now_playing, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindVideoService(serviceConnection, isServiceBound)
    }

    override fun onResume() {
        super.onResume()
        // Because binding happens on every resume, the list is refreshed from the service each
        // time the sheet returns to the foreground.
        bindVideoService(serviceConnection)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapterNowPlaying = NowPlayingVideoRcvAdapter(
            requireContext(),
            object : NowPlayingVideoRcvAdapter.OnVideoItemClickListener {
                // Moves the service to the tapped index and restarts the player there. If the
                // service has not connected yet, nothing is played, but the sheet still closes.
                override fun onVideoClick(item: VideoItem, index: Int) {
                    playerService?.apply {
                        currentIndex = index
                        preparePlayer()
                    }
                    dismiss()
                }
            }
        )

        view.findViewById<RecyclerView>(R.id.rvNowPlayingVideo).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.rvNowPlayingVideo).layoutManager =
            LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.rvNowPlayingVideo).adapter = adapterNowPlaying

    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as VideoPlayerService.VideoServiceBinder
            playerService = binder.service
            isServiceBound = true

            // Cập nhật danh sách video
            videoList.clear()
            // A null queue falls back to an empty list, which leaves the sheet empty.
            videoList.addAll(playerService?.videoQueue ?: listOf())
            adapterNowPlaying.apply {
                // The current index marks the highlighted row. Without a service it defaults to
                // the first row, 0.
                selectedPosition = playerService?.currentIndex ?: 0
                videoItems.clear()
                videoItems.addAll(videoList)
                notifyDataSetChanged()
            }

        }

        // Only clears the flag; the queue already shown stays on screen.
        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceBound = false
        }
    }
}
