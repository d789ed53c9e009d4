/*
 * Base for fragments that use the video, music and YouTube player services at once. Each
 * ServiceConnection casts the incoming binder, stores its service in the matching field and then
 * notifies listener. The listener is the fragment itself by default, so subclasses override the
 * empty callbacks to react once a service is available. Binding is requested on every resume and
 * released in onDestroy, while the view cache is emptied in onDestroyView.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import com.lanbefen.musicvideoplayer.listenercallback.OnBindAllServiceConnectionActivity
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService

abstract class BaseServiceConnectionFragment : BaseFragment(), OnBindAllServiceConnectionActivity {

    /**
     * Views kept by Int key for the current layout; it is cleared in onDestroyView so no view of a
     * destroyed layout stays held.
     */
    val views: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Receives the connect and disconnect events and defaults to this fragment. Setting it to null
     * silences all six callbacks, while the service fields still fill.
     */
    var listener : OnBindAllServiceConnectionActivity? = this
    var youtubeService : YoutubePlayerService? = null
    var videoService : VideoPlayerService? = null
    var musicService : MusicPlayerService? = null

    val youtubeConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast needs the binder to be a YoutubeServiceBinder; any other binder throws
            // ClassCastException. The field is set before the listener runs, so the callback can
            // already use youtubeService.
            val binders = service as YoutubePlayerService.YoutubeServiceBinder
            youtubeService = binders.service
            listener?.onYoutubeServiceConnected()
        }
        // Only the listener hears of the disconnect; youtubeService keeps its last value.
        override fun onServiceDisconnected(className: ComponentName?) {
            listener?.onYoutubeServiceDisconnected()
        }
    }

    val musicConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binders = service as MusicPlayerService.MusicServiceBinder
            musicService = binders.service
            listener?.onMusicServiceConnected()
        }
        override fun onServiceDisconnected(className: ComponentName?) {
            listener?.onMusicServiceDisconnected()
        }
    }

    val videoConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binders = service as VideoPlayerService.VideoServiceBinder
            videoService = binders.service
            listener?.onVideoServiceConnected()
        }
        override fun onServiceDisconnected(className: ComponentName?) {
            listener?.onVideoServiceDisconnected()
        }
    }

    /**
     * No-op defaults, so subclasses override only the events they need.
     */
    override fun onMusicServiceConnected() {}

    override fun onMusicServiceDisconnected() {}

    override fun onVideoServiceConnected() {}

    override fun onVideoServiceDisconnected() {}

    override fun onYoutubeServiceConnected() {}

    override fun onYoutubeServiceDisconnected() {}

    override fun onResume() {
        super.onResume()
        // Requests go out as video, music, then YouTube, but the connection callbacks arrive
        // asynchronously, so no service field is guaranteed to be set before another.
        bindVideoService(videoConnection)
        bindMusicService(musicConnection)
        bindYoutubeService(youtubeConnection)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // All three connections bound in onResume are released. unbindService throws
        // IllegalArgumentException for a connection that was never bound, such as when the
        // fragment is destroyed before its first resume. That exception is ignored here.
        try {
            requireContext().unbindService(videoConnection)
        } catch (e : Exception){}
        unbindMusicService(musicConnection)
        try {
            requireActivity().unbindService(youtubeConnection)
        } catch (e : Exception){}
    }

    override fun clearViewCache() {views.clear()}
}
