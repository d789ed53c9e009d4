/*
 * Single-service form of the base connection fragment. It binds only VideoPlayerService on each
 * resume and stores the binder's service in videoService before notifying listener, which is the
 * fragment itself unless replaced. It unbinds in onDestroy and ignores any exception from that
 * call.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import com.lanbefen.musicvideoplayer.listenercallback.OnVideoServiceConnectionBinder
import com.lanbefen.musicvideoplayer.service.VideoPlayerService

abstract class BaseVideoServiceConnectionFragment : BaseFragment(), OnVideoServiceConnectionBinder {

    val views: MutableMap<Int, View> = LinkedHashMap()

    var listener : OnVideoServiceConnectionBinder? = this
    var videoService : VideoPlayerService? = null

    val videoConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The binder must be a VideoServiceBinder, otherwise the cast throws
            // ClassCastException.
            val binders = service as VideoPlayerService.VideoServiceBinder
            videoService = binders.service
            listener?.onVideoServiceConnected()
        }
        override fun onServiceDisconnected(className: ComponentName?) {
            listener?.onVideoServiceDisconnected()
        }
    }

    /**
     * Empty defaults; subclasses override them to react when videoService is set or lost.
     */
    override fun onVideoServiceConnected() {}

    override fun onVideoServiceDisconnected() {}

    override fun onResume() {
        super.onResume()
        bindVideoService(videoConnection)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The video connection is the only one this class binds, so it is the only one released.
        try {
            requireContext().unbindService(videoConnection)
        } catch (e : Exception){}
    }


    override fun clearViewCache() {views.clear()}
}
