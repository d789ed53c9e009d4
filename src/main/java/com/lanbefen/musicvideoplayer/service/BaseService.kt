/*
 * Common MediaBrowserServiceCompat base for the player services: it refuses media browsing by
 * returning a null root, and it adds short success-styled Toasty toasts built from either a string
 * resource or a string.
 */
package com.lanbefen.musicvideoplayer.service

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.widget.Toast
import androidx.media.MediaBrowserServiceCompat
import es.dmoral.toasty.Toasty

abstract class BaseService : MediaBrowserServiceCompat(){
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        return null
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {

    }

    fun showResourceToast(resId: Int) {
        Toasty.success(this, getString(resId), Toast.LENGTH_SHORT).show()
    }

    fun showToast(s: String?) {
        // Calling toString() on a null argument makes the toast show the text "null".
        Toasty.success(this, s.toString(), Toast.LENGTH_SHORT).show()
    }
}
