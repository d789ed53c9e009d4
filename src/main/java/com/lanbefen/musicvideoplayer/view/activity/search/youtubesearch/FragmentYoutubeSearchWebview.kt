/*
 * Shows a mobile YouTube results page in a WebView for a keyword that arrives as a sticky EventBus
 * event, and switches between the WebView, an error panel and a search panel. onKeywordEvent
 * stores the keyword and, once the view exists, calls loadSearch, which resets the panels and
 * errorShown before loading the URL. The WebViewClient set up in setupViews sets errorShown
 * through showErrorView when the main frame fails, and onPageFinished reveals the WebView only
 * while that flag is clear. The reload button repeats the stored keyword, and the player service
 * is bound in onResume and unbound in onStop.
 */
package com.lanbefen.musicvideoplayer.view.activity.search.youtubesearch

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseFragment
import com.lanbefen.musicvideoplayer.eventbus.KeywordSearchEvent
import com.lanbefen.musicvideoplayer.service.YoutubePlayerService

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.net.URLEncoder

class FragmentYoutubeSearchWebview : BaseFragment() {

    /**
     * The keyword is appended URL-encoded after search_query=, so each search is a plain GET on
     * this prefix.
     */
    private var searchUrlPrefix = "https://m.youtube.com/results?app=m&theme=dark&search_query="
    /**
     * Last keyword received from the event; onReloadClick passes it back to loadSearch.
     */
    private var keyword = ""
    /**
     * Set by showErrorView and cleared by loadSearch before each load, so a finish callback that
     * follows a failed main frame leaves the error panel visible.
     */
    private var errorShown = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onKeywordEvent(keywordSearchEvent: KeywordSearchEvent) {
        // Stored before the view check so the reload button can still repeat this keyword when the
        // load below is skipped.
        keyword = keywordSearchEvent.keyword
        // The sticky event may arrive before the view exists
        if (view?.findViewById<View>(R.id.webViewSearch) != null) {
            loadSearch(keywordSearchEvent.keyword)
        }
    }


    private val youtubeConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as YoutubePlayerService.YoutubeServiceBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    override fun onStop() {
        super.onStop()
        // unbindService throws when the connection is not bound, so any exception is swallowed to
        // let onStop complete.
        try {
            requireContext().unbindService(youtubeConnection)
        } catch (ex: Exception) {
        }
    }

    override fun clearViewCache() {

    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadSearch(keyword: String) {
        // The WebView is shown and both panels are hidden before the request starts, so an earlier
        // error panel disappears on reload.
        requireView().findViewById<WebView>(R.id.webViewSearch).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.errorView).visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.searchView).visibility = View.INVISIBLE
        // Cleared before loading so that onPageFinished for this new page may show the WebView
        // again.
        errorShown = false
        // URLEncoder uses form encoding with UTF-8: the keyword "lo fi" becomes "lo+fi", giving a
        // URL ending in search_query=lo+fi.
        requireView().findViewById<WebView>(R.id.webViewSearch).loadUrl(
            searchUrlPrefix + URLEncoder.encode(keyword, "UTF-8")
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.search_youtube_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun setupViews() {
        requireView().findViewById<WebView>(R.id.webViewSearch).settings.loadsImagesAutomatically =
            true
        requireView().findViewById<WebView>(R.id.webViewSearch).settings.mediaPlaybackRequiresUserGesture =
            false
        requireView().findViewById<WebView>(R.id.webViewSearch).settings.setDatabaseEnabled(true)
        requireView().findViewById<WebView>(R.id.webViewSearch).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webViewSearch).setBackgroundColor(
            Color.parseColor("#181a20")
        )
        requireView().findViewById<WebView>(R.id.webViewSearch).settings.javaScriptEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The value is only read, not applied
            requireView().findViewById<WebView>(R.id.webViewSearch).settings.forceDark
        }

        // Every request from this WebView carries this fixed mobile browser user agent instead of
        // the device default.
        requireView().findViewById<WebView>(R.id.webViewSearch).settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 5.1.1; SM-G928X Build/LMY47X) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36"


        requireView().findViewById<WebView>(R.id.webViewSearch).webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The null-safe view lookup skips the update when the callback arrives after
                    // the view is gone, because requireView would throw there.
                    if (!errorShown && this@FragmentYoutubeSearchWebview.view?.findViewById<View>(R.id.searchView) != null) {
                        requireView().findViewById<View>(R.id.searchView).visibility = View.INVISIBLE
                        requireView().findViewById<WebView>(R.id.webViewSearch).visibility =
                            View.VISIBLE
                    }
                }


                // This overload is called for failed subresources as well as the main page; only a
                // failed main page switches to the error view.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)

                    // The outer fragment is passed explicitly because inside this anonymous client
                    // "this" is the WebViewClient.
                    if (request?.isForMainFrame == true) showErrorView(this@FragmentYoutubeSearchWebview)
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    return super.shouldInterceptRequest(view, request)
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    url: String?
                ): WebResourceResponse? {
                    return super.shouldInterceptRequest(view, url)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }

        requireView().findViewById<WebView>(R.id.webViewSearch).webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(
                    view: WebView,
                    newProgress: Int
                ) {

                }
            }

        requireView().findViewById<WebView>(R.id.webViewSearch).scrollBarStyle =
            View.SCROLLBARS_INSIDE_OVERLAY
        // Reloading goes through loadSearch, so it also resets the panels and errorShown.
        requireView().findViewById<TextView>(R.id.btnReload).setOnClickListener {
            onReloadClick()
        }
    }

    private fun onReloadClick() {
        loadSearch(keyword)
    }

    private fun showErrorView(fragment: FragmentYoutubeSearchWebview) {
        // The panels are changed only while the view exists, but errorShown is still set below so
        // a later onPageFinished does not show the WebView.
        if (fragment.view?.findViewById<View>(R.id.errorView) != null) {
            fragment.requireView().findViewById<View>(R.id.errorView).visibility = View.VISIBLE
            fragment.requireView().findViewById<View>(R.id.webViewSearch).visibility = View.INVISIBLE
            fragment.requireView().findViewById<View>(R.id.searchView).visibility = View.INVISIBLE
        }
        fragment.errorShown = true
    }

    override fun onResume() {
        super.onResume()
        // Bound on every resume and paired with the unbind in onStop, so each foreground period
        // holds one binding.
        bindYoutubeService(youtubeConnection)
    }
}
