/*
 * Data class carrying a mutable list of YoutubeItem entries.
 */
package com.lanbefen.musicvideoplayer.eventbus

import com.lanbefen.musicvideoplayer.models.YoutubeItem

data class RefreshYoutubeNowPlayingDataEvent(var list: ArrayList<YoutubeItem>)
