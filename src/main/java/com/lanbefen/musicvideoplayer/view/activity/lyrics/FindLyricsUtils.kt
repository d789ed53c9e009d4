/*
 * Sends one lyric search per findLyrics call to a Volley queue and reports the outcome to an
 * OnFindLyricSuccessful listener.
 */
package com.lanbefen.musicvideoplayer.view.activity.lyrics

import android.app.Activity

import app.lyrics.callback.LyricErrorListener

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.lanbefen.musicvideoplayer.netutils.OnFindLyricSuccessful

import java.io.File
import java.net.URLEncoder

/**
 * Online lyric lookup: GET {address}?q=SONG_NAME, the address being the system property
 * lyrics.service.url (default DEFAULT_URL). The server answers the lyric as an HTML fragment
 * (text/html; charset=utf-8, lines ended by <br>), which the viewer renders and saves as
 * TYPE_LYRIC 0; an empty body means none was found. The queue is built from its
 * parts (Volley.newRequestQueue names Apache's HttpClient, which the JVM host cannot load) and is
 * stopped once the request has been answered.
 */
class FindLyricsUtils(activity: Activity) {
    /**
     * Responses are cached in a volley folder under the app cache directory; HurlStack performs
     * the HTTP calls.
     */
    private val queue = RequestQueue(DiskBasedCache(File(activity.cacheDir, "volley")), BasicNetwork(HurlStack()))

    init {
        queue.start()
        // The listener stops the queue's threads when a request finishes, so they do not outlive
        // the lookup.
        queue.addRequestEventListener { _, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) queue.stop()
        }
    }

    fun findLyrics(songName: String, listener: OnFindLyricSuccessful) {
        // The song name is URL-encoded, for example a space becomes + and & becomes %26, so it
        // cannot break the query.
        val url = System.getProperty(URL_PROPERTY, DEFAULT_URL) + "?q=" + URLEncoder.encode(songName, "UTF-8")
        // Volley delivers the result on the main thread; a blank body reports not found, and
        // network and HTTP errors go to LyricErrorListener.
        queue.add(StringRequest(Request.Method.GET, url, { text ->
            if (text.isBlank()) listener.onLyricNotFound() else listener.onLyricFound(text)
        }, LyricErrorListener(listener)))
    }

    companion object {
        const val URL_PROPERTY = "lyrics.service.url"
        const val DEFAULT_URL = "http://localhost:8091/lyrics"
    }
}
