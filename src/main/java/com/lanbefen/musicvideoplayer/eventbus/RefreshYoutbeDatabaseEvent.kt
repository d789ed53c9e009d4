package com.lanbefen.musicvideoplayer.eventbus

/** Reloads the YouTube favourite list (isRefresh) or the recently played list (isRefreshRecent). */
data class RefreshYoutbeDatabaseEvent(val isRefresh: Boolean, val isRefreshRecent: Boolean)
