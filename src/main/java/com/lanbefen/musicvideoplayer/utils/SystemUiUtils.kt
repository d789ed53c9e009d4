/*
 * Shows or hides the status bar, navigation bar and display cutout of a window. It picks the API
 * by SDK level: on Android 11 (R) and later it uses the decor view's WindowInsetsController, and
 * below that it sets legacy systemUiVisibility flags.
 */
package com.lanbefen.musicvideoplayer.utils

import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.Window

object SystemUiUtils {
    @JvmStatic
    fun setSystemBarsVisible(window: Window, visible: Boolean) {
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The !! makes a null controller throw, so call this only once the decor view can
                // supply a controller.
                window.decorView.windowInsetsController!!.show(WindowInsets.Type.statusBars())
                window.decorView.windowInsetsController!!.show(WindowInsets.Type.navigationBars())
                window.decorView.windowInsetsController!!.show(WindowInsets.Type.displayCutout())
            } else {
                // Only layout flags are kept, so content stays laid out behind the bars while they
                // show. Assigning the whole value also clears any hide flags set earlier.
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.decorView.windowInsetsController!!.hide(WindowInsets.Type.statusBars())
                window.decorView.windowInsetsController!!.hide(WindowInsets.Type.navigationBars())
                window.decorView.windowInsetsController!!.hide(WindowInsets.Type.displayCutout())
            } else {
                // FULLSCREEN and HIDE_NAVIGATION hide the bars. IMMERSIVE keeps them hidden until
                // the user swipes from an edge, instead of bringing them back on any touch.
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        }
    }
}
