package com.lanbefen.musicvideoplayer.netutils.newpipe_search

import com.lanbefen.musicvideoplayer.models.OnlineAudioExtractItem

import org.schabi.newpipe.extractor.Page

/** A further page of a YouTube search; page is null after the last one. */
interface OnLoadMoreCallback {
    fun onMoreResults(result: ArrayList<OnlineAudioExtractItem>?, page: Page?)
    fun onLoadMoreError()
}
