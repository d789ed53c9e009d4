/*
 * Fragment base that holds a binding to MusicPlayerService. It binds in onResume, stores the
 * service taken from the binder, and forwards connect and disconnect to the
 * OnMusicServiceConnectionBinder callbacks that subclasses implement; the binding is released in
 * onDestroy.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.lanbefen.musicvideoplayer.listenercallback.OnMusicServiceConnectionBinder
import com.lanbefen.musicvideoplayer.service.MusicPlayerService

abstract class BaseMusicServiceConnectionFragment : BaseFragment(),
    OnMusicServiceConnectionBinder {

    var musicService: MusicPlayerService? = null
    /**
     * Starts as this, so the subclass's own callback methods receive the connection events.
     */
    private var connectionListener: OnMusicServiceConnectionBinder? = this

    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast requires the binder to be a MusicServiceBinder. musicService is not reset
            // in onServiceDisconnected, so it keeps the last service reference.
            val binder = service as MusicPlayerService.MusicServiceBinder
            musicService = binder.service
            connectionListener?.onMusicServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            connectionListener?.onMusicServiceDisconnected()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        super.onDestroy()
        unbindMusicService(serviceConnection)
    }

    override fun onResume() {
        super.onResume()
        bindMusicService(serviceConnection)
    }
}
