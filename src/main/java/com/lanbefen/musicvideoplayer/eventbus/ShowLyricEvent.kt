/*
 * Event carrying a single flag, isShow, posted on the EventBus.
 */
package com.lanbefen.musicvideoplayer.eventbus

data class ShowLyricEvent(val isShow: Boolean)
