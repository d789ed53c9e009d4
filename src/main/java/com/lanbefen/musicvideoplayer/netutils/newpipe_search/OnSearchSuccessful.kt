package com.lanbefen.musicvideoplayer.netutils.newpipe_search

import com.lanbefen.musicvideoplayer.models.OnlineAudioExtractItem

import org.schabi.newpipe.extractor.Page

/** First page of a YouTube search; page is null when there is no further page. */
interface OnSearchSuccessful {
    fun onSearchSuccess(result: ArrayList<OnlineAudioExtractItem>?, page: Page?)
    fun onSearchError(message: String?)
}
