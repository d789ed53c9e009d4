/*
 * Empty (Int) -> Unit callback that ignores the debounced index it receives.
 */
package com.lanbefen.musicvideoplayer.view.activity.listpreview

object ListPreviewIntCallback : (Int) -> Unit {

    override fun invoke(debouncedIndex: Int) {

    }
}
