/*
 * Fetches and caches stream info. getStreamInfo takes its service id directly, but onInfoLoaded
 * keys the cache on the id from setServiceId. Call setServiceId with the same id first, or
 * loadFromCache will miss.
 */
package com.lanbefen.musicvideoplayer.netutils.newpipe_search

import com.lanbefen.musicvideoplayer.baseapp.pipeutils.InfoCache

import io.reactivex.Maybe

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Stream info through the NewPipe extractor, kept in InfoCache under service, type and url. onInfoLoaded
 * files an info under the service last given to setServiceId.
 */
object ExtractorHelperUtils {
    /**
     * Stays 0 until setServiceId runs.
     */
    private var currentServiceId = 0

    fun setServiceId(serviceId: Int) {
        currentServiceId = serviceId
    }

    /** Blocks on the network: callers run it off the main thread. */
    fun getStreamInfo(serviceId: Int, url: String): StreamInfo =
        StreamInfo.getInfo(NewPipe.getService(serviceId), url)

    fun onInfoLoaded(info: StreamInfo) {
        val data = InfoCache.CacheData()
        data.info = info
        // Always filed as STREAM, so only a STREAM lookup finds it.
        InfoCache.cache.put(cacheKey(currentServiceId, info.url, InfoItem.InfoType.STREAM), data)
    }

    /** Empty when nothing is cached for the url. */
    fun loadFromCache(serviceId: Int, url: String, type: InfoItem.InfoType): Maybe<StreamInfo> =
        Maybe.fromCallable { InfoCache.cache.get(cacheKey(serviceId, url, type))?.info as StreamInfo? }

    /**
     * Service 0, type STREAM and a url give 0:STREAM: followed by the url.
     */
    private fun cacheKey(serviceId: Int, url: String, type: InfoItem.InfoType) = "$serviceId:$type:$url"
}
