/*
 * Base for bottom sheet dialogs. onCreate sets up preferences and registers on the default
 * EventBus, onDestroy unregisters, and onDestroyView empties the view cache. Helpers show error
 * toasts and bind or unbind VideoPlayerService through the host activity.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lanbefen.musicvideoplayer.eventbus.LoveSongEvent
import com.lanbefen.musicvideoplayer.service.VideoPlayerService
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils

import es.dmoral.toasty.Toasty
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {
    lateinit var pref: PreferenceUtils
    /**
     * Cleared in onDestroyView, so cached views are not kept after the sheet's view is destroyed.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pref = PreferenceUtils()
        // Paired with unregister in onDestroy. EventBus throws if the same object registers twice,
        // and onCreate runs once per fragment instance.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /** Lets sheets without subscribers of their own register on the EventBus. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun event(event: LoveSongEvent) {
    }

    /**
     * A null message is shown as the text "null", because toString is called on the nullable
     * value.
     */
    fun showToast(strMessage: String?) {
        Toasty.error(
            requireContext(), strMessage.toString(),
            Toast.LENGTH_SHORT
        ).show()
    }

    open fun clearViews() {
        viewCache.clear()
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed. The binding goes through the activity, so it
     * must be released with unbindVideoService while the same activity is attached.
     */
    fun bindVideoService(connection: ServiceConnection) {
        Intent(requireContext(), VideoPlayerService::class.java).also { intent ->
            requireActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Unbinds only when the caller's bound flag is true, and ignores any exception thrown by
     * unbindService.
     */
    fun unbindVideoService(connection: ServiceConnection, bound: Boolean) {
        if (bound) {
            try {
                requireActivity().unbindService(connection)
            } catch (ignore: Exception) {
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
