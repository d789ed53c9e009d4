package com.lanbefen.musicvideoplayer.eventbus

/** The album art changed: screens that show it as their background redraw it. */
data class UpdateBackgroundEvent(val isUpdate: Boolean)
