/*
 * Robolectric tests of ActivitySearch, built through YoutubeTestBase's search helper: youtubeType
 * decides the third tab (none, web view or parser, as the last test maps), and page is 1 for the
 * video tab and 2 for the YouTube tab in these tests. They cover local song and video search, the
 * keyword history on screen and in KeywordHistoryDatabase, YouTube suggestions and their timing,
 * paged YouTube results and the web-view tab's URL and error view.
 */
package com.lanbefen.musicvideoplayer.search

import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.AdapterYTSearchVideo
import com.lanbefen.musicvideoplayer.baseadapter.HistorySearchRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.VideoRcvAdapter
import com.lanbefen.musicvideoplayer.databases.fast_search_database.KeywordHistoryDatabase
import com.lanbefen.musicvideoplayer.databases.fast_search_database.KeywordHistoryHelperDatabase
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityVideoPlayer
import com.lanbefen.musicvideoplayer.view.activity.search.ActivitySearch
import com.lanbefen.musicvideoplayer.youtube.YoutubeTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J15, J16: the search screen's tabs, history and suggestions, and the YouTube search. */
@RunWith(RobolectricTestRunner::class)
class SearchTest : YoutubeTestBase() {
    private fun ActivitySearch.history() = historySearchAdapter.keywords.map { it.keyword }

    /**
     * Reads the stored keywords, so the screen and the database are checked apart.
     */
    private fun savedKeywords() = KeywordHistoryDatabase(KeywordHistoryHelperDatabase(app)).allKeyword.map { it.keyword }

    /**
     * Null means the suggestion list is not visible; a visible but empty list gives an empty list
     * instead.
     */
    private fun ActivitySearch.suggestions(): List<Any>? =
        findViewById<ListView>(R.id.rvSearchComplete).takeIf { it.visibility == View.VISIBLE }?.adapter
            ?.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    /**
     * Titles are nullable because a null item marks the loading row at the end of a page.
     */
    private fun ActivitySearch.youtubeResults() =
        (ytSearchResponseFragment.requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT).adapter as AdapterYTSearchVideo)
            .items.map { it?.title }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees a newer
     * start; null when none is left.
     */
    private fun startedScreen() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun typingFindsLocalSongsAndATapPlaysThem() {
        for (name in listOf("Love Song", "Rock Anthem", "Lovely Day")) file("Music", "$name.wav", wav())
        val screen = search(youtubeType = 0)
        screen.type("lov")
        // "lov" skips Rock Anthem, and the two matches come back as Lovely Day, then Love Song.
        assertEquals(listOf("Lovely Day", "Love Song"), screen.localMusicFrg.adapter!!.musicItems.map { it.title })

        // Row 1 is Love Song: the whole result list becomes the playlist, with index 1 current.
        rows(screen.localMusicFrg.requireView().findViewById(R.id.rv_search))[1].performClick()
        assertEquals(listOf("Lovely Day", "Love Song"), musicService.playlist.map { it.title })
        assertEquals(1, musicService.currentIndex)
        assertEquals(ActivityMusicPlayer::class.java.name, startedScreen())

        val list = screen.localMusicFrg.requireView().findViewById<RecyclerView>(R.id.rv_search)
        rows(list)[0].findViewById<View>(R.id.btn_more_album).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        // The delete entry is found by its menu id, not by its position in the popup.
        val delete = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.popmore_delete }
        menu.performItemClick(menu.adapter.getView(delete, null, menu), delete, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        // After Lovely Day is deleted, tapping row 0 plays a list holding only Love Song.
        rows(list)[0].performClick()
        assertEquals(listOf("Love Song"), musicService.playlist.map { it.title })
    }

    @Test
    fun typingOnTheVideoTabFindsLocalVideosAndATapPlaysThem() {
        for (name in listOf("Beach Trip", "City Walk", "Beach Party")) file("Movies", "$name.mp4", mp4())
        val screen = search(youtubeType = 0, page = 1)
        screen.type("beach")
        val list = screen.localVideoFrg.requireView().findViewById<RecyclerView>(R.id.rvSearchVideo)
        // The two beach videos are compared as a set, so their order is not checked.
        assertEquals(setOf("Beach Trip", "Beach Party"), (list.adapter as VideoRcvAdapter).listVideo.map { it.title }.toSet())

        rows(list)[0].performClick()
        // The queue handed to the video service is the adapter's whole list.
        assertEquals((list.adapter as VideoRcvAdapter).listVideo, videoService.videoQueue)
        assertEquals(ActivityVideoPlayer::class.java.name, startedScreen())
    }

    @Test
    fun submittedKeywordsAreKeptOnceNewestFirstAndCanBeRemovedOrCleared() {
        val screen = search(youtubeType = 0)
        // " lofi " is trimmed to "lofi", which moves to the front rather than being stored twice,
        // so the history reads lofi, jazz.
        for (keyword in listOf("lofi", "jazz", " lofi ")) {
            screen.submit(keyword)
            idle(5)
        }
        screen.onBackPressed()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.historySearchView).visibility)
        assertEquals(listOf("lofi", "jazz"), screen.history())

        // Row 0 is lofi; removing it must delete it from the screen and from the database.
        rows(screen.findViewById(R.id.rvHistorySearch))[0].findViewById<View>(R.id.btnRemove).performClick()
        assertEquals(listOf("jazz"), screen.history())
        assertEquals(listOf("jazz"), savedKeywords())

        screen.findViewById<View>(R.id.btnDeleteHistory).performClick()
        assertEquals(emptyList<String>(), screen.history())
        assertEquals(emptyList<String>(), savedKeywords())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmptyHistory).visibility)
    }

    @Test
    fun typingOnTheYoutubeTabShowsSuggestionsAndATapSearchesOne() {
        val screen = search(youtubeType = 2, page = 2)
        screen.type("lo")
        waitUntil("suggestions arrive") { screen.suggestions() != null }
        assertEquals(listOf("lofi beats to study", "lofi rain sounds", "late night lofi", "lofi jazz mix"), screen.suggestions())

        val list = screen.findViewById<ListView>(R.id.rvSearchComplete)
        // Row 2 is "late night lofi"; the click on its tvNameSugestion hides the list, saves the
        // keyword and searches it.
        list.adapter.getView(2, null, list).findViewById<View>(R.id.tvNameSugestion).performClick()
        assertNull(screen.suggestions())
        assertEquals(listOf("late night lofi"), savedKeywords())
        waitUntil("the suggestion is searched") { screen.youtubeResults() == listOf("Late Night Lofi") }
    }

    @Test
    fun onALocalTabSuggestionsComeOnlyASecondAfterALocalSearchFoundNothing() {
        file("Music", "Lofi Demo.wav", wav())
        val screen = search(youtubeType = 2)
        screen.type("lofi")
        // "lofi" matches the local Lofi Demo, so even after 1500 ms no suggestions appear.
        idle(1500)
        assertNull(screen.suggestions())

        screen.type("jazz")
        // "jazz" finds nothing locally; at 900 ms, under a second, suggestions are still absent,
        // and they arrive only later.
        idle(900)
        assertNull(screen.suggestions())
        waitUntil("suggestions arrive") { screen.suggestions() == listOf("smooth jazz evening", "lofi jazz mix") }
    }

    @Test
    fun youtubeTabSearchesAndScrollingToTheEndLoadsTheNextPage() {
        val screen = search(youtubeType = 2, page = 2)
        screen.submit("lofi")
        waitUntil("the first page") { screen.youtubeResults().size == 3 }
        assertEquals(listOf("Lofi Beats to Study", "Lofi Rain Sounds", "Late Night Lofi"), screen.youtubeResults())

        // Three rows fit a phone: the list is laid out two and a half rows high and scrolled down.
        val list = screen.ytSearchResponseFragment.requireView().findViewById<RecyclerView>(R.id.rvSearchVideoYT)
        val events = mutableListOf<String>()
        // The observer is registered after the first page, so only the load-more changes are
        // recorded.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events += "inserted $positionStart $itemCount" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events += "removed $positionStart $itemCount" }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { events += "changed $positionStart $itemCount" }
        })
        rows(list, rows(list)[0].height * 5 / 2)
        list.scrollBy(0, 10)
        // The null last item appears right after the scroll, before the next page has arrived.
        assertEquals(null, screen.youtubeResults().last())
        waitUntil("the second page") { screen.youtubeResults().size == 4 && screen.youtubeResults().last() != null }
        assertEquals("Lofi Jazz Mix", screen.youtubeResults().last())
        // the placeholder row, then its swap for the page
        assertEquals(listOf("inserted 3 1", "removed 3 1", "inserted 3 1"), events)
    }

    @Test
    fun theWebViewTabLoadsTheEncodedKeywordAndShowsTheErrorViewOnlyForTheMainPage() {
        val screen = search(youtubeType = 1, page = 2)
        screen.submit("rock & roll")
        val tab = screen.youtubeFrg.requireView()
        val page = tab.findViewById<WebView>(R.id.webViewSearch)
        // "rock & roll" is form-encoded, spaces as + and & as %26; the message argument prints the
        // loaded URL if the check fails.
        assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.endsWith("search_query=rock+%26+roll"))

        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://m.youtube.com/results")
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error for a subresource leaves errorView INVISIBLE; only a main-frame error shows it.
        page.webViewClient.onReceivedError(page, request(mainFrame = false), offline)
        assertEquals(View.INVISIBLE, tab.findViewById<View>(R.id.errorView).visibility)
        page.webViewClient.onReceivedError(page, request(mainFrame = true), offline)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.errorView).visibility)
    }

    @Test
    fun youtubeTypeChoosesTheYoutubeTab() {
        // With more than two tabs the third tab's class is read; types 2 and 3 both give the
        // parser.
        val tabs = (0..3).map { type ->
            search(type).pagerAdapter.run { if (count > 2) getItem(2).javaClass.simpleName else "none" }
        }
        assertEquals(listOf("none", "FragmentYoutubeSearchWebview", "FragmentYoutubeSearchParser", "FragmentYoutubeSearchParser"), tabs)
    }
}
