/*
 * Fetches search suggestions over OkHttp and hands them to a main-thread callback. Each fetch
 * cancels the previous call and remembers its own. The delivery step then drops the result of any
 * call cancelled by that time, even one whose response had already arrived.
 */
package com.lanbefen.musicvideoplayer.netutils

import android.content.Context
import android.os.Handler

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException

/**
 * Search suggestions for the typed text from the suggestion service: GET {address}/suggestions?q=TEXT
 * answers a JSON array of strings. The address is the system property youtube.service.url. A newer
 * fetch cancels the one still running, so only the latest text's suggestions are shown. Volley is not
 * used here: its HTTP stacks need Apache's HttpClient classes, which API 35 no longer has.
 */
class RequestSuggestionUtils(context: Context, private val callback: SugestionsInterface) {
    private val client = OkHttpClient()
    /**
     * Results from OkHttp's worker threads are posted through this handler, so the callback always
     * runs on the main thread.
     */
    private val mainHandler = Handler(context.mainLooper)
    private var pendingCall: Call? = null

    /** Empty text asks nothing and reports onSearchCleared; a failed request shows no suggestions (null). */
    fun fetchSuggestions(query: String) {
        // Cancelling first means an empty query also silences a request still in flight before
        // onSearchCleared runs.
        pendingCall?.cancel()
        if (query.isEmpty()) {
            callback.onSearchCleared()
            return
        }
        // URLEncoder form-encodes the query, so the text a b is sent as q=a+b.
        val url = System.getProperty(URL_PROPERTY, DEFAULT_URL) + "/suggestions?q=" + URLEncoder.encode(query, "UTF-8")
        val call = client.newCall(Request.Builder().url(url).build())
        pendingCall = call
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path. An unsuccessful status gives a null body
                // and therefore a null list.
                val body = response.use { if (it.isSuccessful) it.body()?.string() else null }
                deliver(call, body?.let { parse(it) })
            }

            override fun onFailure(call: Call, e: IOException) {
                deliver(call, null)
            }
        })
    }

    /**
     * A body that is not an array, or any other JSON error, becomes null instead of an exception
     * on the worker thread.
     */
    private fun parse(body: String): ArrayList<String>? = try {
        val array = JSONArray(body)
        (0 until array.length()).mapTo(ArrayList()) { array.getString(it) }
    } catch (e: JSONException) {
        null
    }

    private fun deliver(call: Call, suggestions: ArrayList<String>?) {
        mainHandler.post { if (!call.isCanceled) callback.showSuggestions(suggestions) }
    }

    interface SugestionsInterface {
        fun showSuggestions(arrayList: ArrayList<String>?)
        fun onSearchCleared()
        fun onSearchPaused()
        fun onSearchResumed()
    }

    companion object {
        const val URL_PROPERTY = "youtube.service.url"
        const val DEFAULT_URL = "http://localhost:8090"
    }
}
