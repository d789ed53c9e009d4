/*
 * Runs NewPipe YouTube searches off the main thread. search fetches the first page and passes its
 * next-page token on. loadMore takes that token back for each later page, so callers must keep the
 * latest page to continue. Errors go to each callback's own error method.
 */
package com.lanbefen.musicvideoplayer.netutils.newpipe_search

import android.content.Context

import com.lanbefen.musicvideoplayer.models.OnlineAudioExtractItem

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * YouTube search through the NewPipe extractor on an io thread. Results reach the callbacks on the
 * main thread as OnlineAudioExtractItem rows (duration in milliseconds); items that are not videos
 * are left out.
 */
class SearchUtils(
    context: Context,
    private val searchCallback: OnSearchSuccessful,
    private val loadMoreCallback: OnLoadMoreCallback
) {
    /**
     * No earlier search is cancelled, so overlapping calls each report when they finish.
     */
    fun search(context: Context, keyword: String) {
        // fromCallable defers the blocking getInfo until subscription on the io scheduler.
        Single.fromCallable { SearchInfo.getInfo(ServiceList.YouTube, keyword) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { info -> searchCallback.onSearchSuccess(toAudioItems(info.relatedItems), info.nextPage) },
                { error -> searchCallback.onSearchError(error.message) })
    }

    /** Without a page (the last one was reached) it reports an error, which drops the loading row. */
    fun loadMore(context: Context, keyword: String, page: Page?) {
        if (page == null) {
            loadMoreCallback.onLoadMoreError()
            return
        }
        Single.fromCallable { SearchInfo.getMoreItems(ServiceList.YouTube, keyword, page) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { more -> loadMoreCallback.onMoreResults(toAudioItems(more.items), more.nextPage) },
                { loadMoreCallback.onLoadMoreError() })
    }

    /**
     * Keeps stream items only, dropping any other kind of item, and scales duration from seconds:
     * 215 becomes 215000.
     */
    private fun toAudioItems(items: List<InfoItem>): ArrayList<OnlineAudioExtractItem> =
        items.filterIsInstance<StreamInfoItem>().mapTo(ArrayList()) {
            OnlineAudioExtractItem(it.url, it.name, it.duration * 1000, it.thumbnailUrl, it.uploaderName)
        }
}
