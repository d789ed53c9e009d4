/*
 * Drives a search screen made of a text box, a keyword history list, a suggestion dropdown and a
 * swipeable pager of result pages for local songs, local videos and, optionally, an online video
 * page. Text changes and submits are broadcast over EventBus as KeywordSearchEvent tagged with the
 * current page index, so each page fragment reacts to the keyword for its own page. Submitted
 * keywords are written to the history database, and loadHistory then rebuilds both historyList and
 * the adapter's copy from it. Suggestions are fetched only for page index 2, either straight from
 * the text watcher or after a one-second delay when a fragment posts a
 * CanShowSuggestSearchInOutEvent. The bottom players for music, video and online playback are
 * handed to their services through the BaseActivity hooks.
 */
package com.lanbefen.musicvideoplayer.view.activity.search

import android.content.ContentValues
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.HistorySearchRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.SugestionsAdapter
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.fast_search_database.KeywordHistoryDatabase
import com.lanbefen.musicvideoplayer.databases.fast_search_database.KeywordHistoryHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.CanShowSuggestSearchInOutEvent
import com.lanbefen.musicvideoplayer.eventbus.KeywordSearchEvent
import com.lanbefen.musicvideoplayer.listenercallback.OnItemHistoryClickListenerCallback
import com.lanbefen.musicvideoplayer.models.KeywordHistoryItem
import com.lanbefen.musicvideoplayer.netutils.RequestSuggestionUtils
import com.lanbefen.musicvideoplayer.view.activity.search.localmusic.FragmentSearchLocalMusic
import com.lanbefen.musicvideoplayer.view.activity.search.localvideo.FragmentSearchLocalVideo
import com.lanbefen.musicvideoplayer.view.activity.search.youtubesearch.FragmentYoutubeSearchParser
import com.lanbefen.musicvideoplayer.view.activity.search.youtubesearch.FragmentYoutubeSearchWebview
import com.lanbefen.musicvideoplayer.widget.SwipeViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the callback target for history row clicks and removals, for suggestion results from
 * RequestSuggestionUtils, and for suggestion row clicks.
 */
class ActivitySearch : BaseActivity(), OnItemHistoryClickListenerCallback,
    RequestSuggestionUtils.SugestionsInterface, SugestionsAdapter.OnItemSuggestClicked {
    lateinit var pagerAdapter: ViewPagerAdapter

    //view
    lateinit var localMusicFrg: FragmentSearchLocalMusic
    lateinit var localVideoFrg: FragmentSearchLocalVideo
    lateinit var youtubeFrg: FragmentYoutubeSearchWebview
    lateinit var ytSearchResponseFragment: FragmentYoutubeSearchParser
    lateinit var historySearchAdapter: HistorySearchRcvAdapter
    lateinit var keywordHistoryHelperDatabase: KeywordHistoryHelperDatabase
    lateinit var keywordHistoryDatabase: KeywordHistoryDatabase
    lateinit var requestSuggestionUtils: RequestSuggestionUtils
    /**
     * Mirrors the database rows in the order allKeyword returns them. The adapter holds its own
     * copy, so index i points to the same keyword in both lists as long as both are changed
     * together.
     */
    val historyList = ArrayList<KeywordHistoryItem>()
    /**
     * Last text the watcher acted on. The history and suggestion click handlers set it before
     * calling setText, so the watcher sees no change and does not post or fetch a second time for
     * text set from code.
     */
    var currentKeyword = ""
    var handler: Handler? = null
    /**
     * Pending delayed suggestion request, kept so that a newer event can cancel it through
     * handler.
     */
    var searchRunnable: Runnable? = null

    public override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        this.setContentView(R.layout.search_activity)
        val imgTheme = this.findViewById<ImageView>(R.id.imgTheme)
        val blackTspView = this.findViewById<View>(R.id.blackTspView)
        applyThemeOverlay(imgTheme, blackTspView)
        val frameLayout = this.findViewById<FrameLayout>(R.id.ad_view_container)
        loadBannerAd(frameLayout)
        this.keywordHistoryHelperDatabase = KeywordHistoryHelperDatabase(this)
        this.keywordHistoryDatabase = KeywordHistoryDatabase(keywordHistoryHelperDatabase)
        historySearchAdapter = HistorySearchRcvAdapter(
            this,
            this
        )
        (this.findViewById<View>(R.id.rvHistorySearch) as RecyclerView).setHasFixedSize(true)
        (this.findViewById<View>(R.id.rvHistorySearch) as RecyclerView).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        (this.findViewById<View>(R.id.rvHistorySearch) as RecyclerView).adapter = historySearchAdapter
        // Must run after historySearchAdapter is assigned, because loadHistory writes into the
        // adapter's keywords.
        loadHistory()
        this.pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        this.localMusicFrg =
            FragmentSearchLocalMusic()
        this.localVideoFrg =
            FragmentSearchLocalVideo()
        this.youtubeFrg =
            FragmentYoutubeSearchWebview()
        this.ytSearchResponseFragment =
            FragmentYoutubeSearchParser()
        // Page order fixes the indices the rest of the class relies on: 0 is songs, 1 is videos
        // and 2 is the online page when it is added.
        this.pagerAdapter.addFragment(this.localMusicFrg, this.getString(R.string.txt_my_song))
        this.pagerAdapter.addFragment(this.localVideoFrg, this.getString(R.string.txt_my_video))
        val sharedPref = BaseApplication.getInstance()
            .getSharedPreferences("NekoMusicVideo", MODE_PRIVATE)
        // The stored value 1 adds the webview fragment, 2 or 3 adds the parser fragment, and any
        // other value, including the default 0, adds no third page, so the pager has only two
        // pages.
        val youtube_type = sharedPref.getInt("youtube_type", 0)
        if (youtube_type == 1) {
            this.pagerAdapter.addFragment(this.youtubeFrg, this.getString(R.string.txt_youtube))
        } else {
            val sharedPref2 = BaseApplication.getInstance()
                .getSharedPreferences("NekoMusicVideo", MODE_PRIVATE)
            val youtube_type2 = sharedPref2.getInt("youtube_type", 0)
            if (youtube_type2 == 3) {
                this.pagerAdapter.addFragment(this.ytSearchResponseFragment, this.getString(R.string.txt_youtube))
            } else {
                val sharedPref3 = BaseApplication.getInstance()
                    .getSharedPreferences("NekoMusicVideo", MODE_PRIVATE)
                val youtube_type3 = sharedPref3.getInt("youtube_type", 0)
                if (youtube_type3 == 2) {
                    this.pagerAdapter.addFragment(this.ytSearchResponseFragment, this.getString(R.string.txt_youtube))
                }
            }
        }
        (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).adapter = this.pagerAdapter
        (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).offscreenPageLimit = this.pagerAdapter.getCount() - 1
        // SEARCH_TYPE 0 opens page 0 and 1 opens page 1. The value 2 opens page 2 only when three
        // pages exist. Any other value leaves the pager on its default page. The offscreen limit
        // set above keeps every page alive, so each one still receives keyword events.
        val intExtra = getIntent().getIntExtra("SEARCH_TYPE", 0)
        if (intExtra != 0) {
            if (intExtra != 1) {
                if (intExtra == 2 && pagerAdapter.getCount() > 2) {
                    (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).setCurrentItem(2)
                }
            } else {
                (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).setCurrentItem(1)
            }
        } else {
            (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).setCurrentItem(0)
        }
        (this.findViewById<View>(R.id.roundedTabLayout) as TabLayout).setupWithViewPager(
            this.findViewById<View>(R.id.viewPager) as SwipeViewPager
        )
        this.findViewById<View>(R.id.btnBack).setOnClickListener { view -> onBackClick(view) }
        this.findViewById<View>(R.id.btnClearSearch).setOnClickListener { view -> onClearClick(view) }
        this.findViewById<View>(R.id.btnDeleteHistory).setOnClickListener { view -> clearHistory(view) }
        (this.findViewById<View>(R.id.edtSearch) as EditText).setOnEditorActionListener { textView, i, keyEvent ->
            this@ActivitySearch.onEditorAction(
                textView,
                i,
                keyEvent
            )
        }
        (this.findViewById<View>(R.id.edtSearch) as EditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            }

            // Acts only when the text differs from currentKeyword. For example, typing "ab" on
            // page 0 posts KeywordSearchEvent("ab", 0), while on page 2 no event is posted and
            // fetchSuggestions("ab") is called instead. Non-empty text swaps history for the
            // pager. Empty text only hides the suggestion list.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                val obj = charSequence.toString()
                if (obj != this@ActivitySearch.currentKeyword) {
                    if ((this@ActivitySearch.findViewById<View>(R.id.viewPager) as SwipeViewPager).getCurrentItem() != 2) {
                        EventBus.getDefault().post(KeywordSearchEvent(
                            obj,
                            (this@ActivitySearch.findViewById<View>(R.id.viewPager) as SwipeViewPager).getCurrentItem()
                        )
                        )
                    }
                    if (obj.length > 0) {
                        this@ActivitySearch.findViewById<View>(R.id.historySearchView).visibility = View.GONE
                        this@ActivitySearch.findViewById<View>(R.id.pagerView).visibility = View.VISIBLE
                    } else {
                        this@ActivitySearch.findViewById<View>(R.id.rvSearchComplete).visibility = View.GONE
                    }
                    if ((this@ActivitySearch.findViewById<View>(R.id.viewPager) as SwipeViewPager).getCurrentItem() == 2) {
                        this@ActivitySearch.requestSuggestionUtils.fetchSuggestions(obj)
                    }
                    this@ActivitySearch.currentKeyword = obj
                }
            }
        })
        // Handler() binds to the looper of the calling thread, which here is the main thread, so
        // the delayed suggestion runnables run on the UI thread.
        this.requestSuggestionUtils = RequestSuggestionUtils(this, this)
        this.handler = Handler()
    }

    override fun updateBottomPlayer() {
        initYoutubeBottomPlayer()
        // The online bottom player is shown only while that service exists and reports being in
        // the background. Only then does the service get the view and the player view get attached
        // into frameVideo.
        if (youtubeService == null || !youtubeService!!.isInBackground) {
            youtubeBottomPlayer?.let {
                it.visibility = View.GONE
            }
        } else {
            youtubeBottomPlayer?.let {
                it.visibility = View.VISIBLE
            }
            youtubeBottomPlayer?.let {
                youtubeService?.setBottomPlayerView(
                    it
                )
            }
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
        }
    }

    /**
     * Hands the bottom player view to the music service and asks it to redraw it with the current
     * playback state.
     */
    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    private fun onBackClick(view: View?) {
        // Back button leaves the screen directly, skipping the history/clear handling below
        super.onBackPressed()
    }

    private fun onClearClick(view: View?) {
        (this.findViewById<View>(R.id.edtSearch) as EditText).setText("")
    }

    /**
     * Returns true, consuming the event, for the IME search or done actions or for an Enter
     * key-down. For example, an Enter key-up with another action returns false, so the system
     * handles it.
     */
    private fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
        val z: Boolean
        if (i != EditorInfo.IME_ACTION_SEARCH && i != EditorInfo.IME_ACTION_DONE &&
            (keyEvent == null || keyEvent.action != KeyEvent.ACTION_DOWN || keyEvent.keyCode != KeyEvent.KEYCODE_ENTER)
        ) {
            z = false
        } else {
            performSearch((findViewById<View>(R.id.edtSearch) as EditText).text.toString())
            z = true
        }
        return z
    }

    /**
     * Hides the keyboard, saves only a non-empty keyword, then always hides history and
     * suggestions and posts the event, even for an empty string.
     */
    private fun performSearch(str: String) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(findViewById<View>(R.id.edtSearch).windowToken, 0)
        if (str.isNotEmpty()) {
            saveKeyword(str)
        }
        this.findViewById<View>(R.id.historySearchView).visibility = View.GONE
        this.findViewById<View>(R.id.rvSearchComplete).visibility = View.GONE
        this.findViewById<View>(R.id.pagerView).visibility = View.VISIBLE
        EventBus.getDefault().post(KeywordSearchEvent(
            str,
            (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).getCurrentItem()
        )
        )
    }

    /**
     * Deletes every history row, then reloads, which empties both lists and shows the
     * empty-history text.
     */
    private fun clearHistory(view: View?) {
        val keywordDatabase = keywordHistoryDatabase
        keywordDatabase.database = keywordDatabase.helper.writableDatabase
        keywordDatabase.database.execSQL("delete from TABLE_KEYWORD")
        loadHistory()
    }

    /**
     * Deleting the trimmed keyword before inserting keeps one row per keyword and refreshes its
     * TIME_ADDED. For example, saving " rock " removes any "rock" row and inserts "rock" with the
     * current time.
     */
    private fun saveKeyword(str: String) {
        val keywordDatabase = keywordHistoryDatabase
        keywordDatabase.deleteKeyword(str.trim())
        keywordDatabase.database = keywordDatabase.helper.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("KEYWORD", str.trim())
        contentValues.put("TIME_ADDED", System.currentTimeMillis())
        keywordDatabase.database.insert("TABLE_KEYWORD", null, contentValues)
        loadHistory()
    }

    /**
     * The adapter gets a fresh copy rather than historyList itself, so the two lists must later be
     * edited in step, as onRemoveHistoryItem does.
     */
    private fun loadHistory() {
        historyList.clear()
        historyList.addAll(keywordHistoryDatabase.allKeyword)
        val historyAdapter = historySearchAdapter
        historyAdapter.keywords = ArrayList(historyList)
        historyAdapter.notifyDataSetChanged()
        updateEmptyHistoryView()
    }

    /**
     * The empty-history text is shown exactly when historyList has no entries.
     */
    private fun updateEmptyHistoryView() {
        findViewById<View>(R.id.tvEmptyHistory).visibility =
            if (historyList.size > 0) View.GONE else View.VISIBLE
    }

    private fun setHistoryVisible(z: Boolean) {
        if (z) {
            findViewById<View>(R.id.historySearchView).visibility = View.VISIBLE
            findViewById<View>(R.id.pagerView).visibility = View.GONE
        } else {
            findViewById<View>(R.id.historySearchView).visibility = View.GONE
            findViewById<View>(R.id.pagerView).visibility = View.VISIBLE
        }
    }

    /**
     * Switches to the online page when it exists, then searches the clicked keyword. saveKeyword
     * moves it to a new timestamp, and the event carries whatever page is current after the
     * switch.
     */
    override fun onHistoryItemClick(keywordHistoryItem: KeywordHistoryItem) {
        if (pagerAdapter.getCount() > 2) {
            (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).setCurrentItem(2)
        }
        val currentFocus: View = findViewById(R.id.edtSearch)
        (getSystemService(
            INPUT_METHOD_SERVICE
        ) as InputMethodManager).hideSoftInputFromWindow(currentFocus.windowToken, 0)
        currentKeyword = keywordHistoryItem.keyword
        (this.findViewById<View>(R.id.edtSearch) as EditText).setText(keywordHistoryItem.keyword)
        (this.findViewById<View>(R.id.edtSearch) as EditText).setSelection(keywordHistoryItem.keyword.length)
        // Goes through saveKeyword rather than performSearch, so the history view is hidden by
        // setHistoryVisible below instead.
        this.saveKeyword(keywordHistoryItem.keyword)
        EventBus.getDefault().post(KeywordSearchEvent(
            keywordHistoryItem.keyword,
            (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).getCurrentItem()
        )
        )
        setHistoryVisible(false)
    }

    /**
     * Removes index i from both the adapter copy and historyList, then deletes the row by keyword.
     * notifyItemRangeChanged rebinds the rows after i so that their positions reflect the shift.
     */
    override fun onRemoveHistoryItem(i: Int, keywordHistoryItem: KeywordHistoryItem) {
        val historyAdapter = historySearchAdapter
        val removedItem = historyAdapter.keywords.get(i)
        historyAdapter.keywords.remove(removedItem)
        historyAdapter.notifyItemRemoved(i)
        historyAdapter.notifyItemRangeChanged(i, historyAdapter.keywords.size)
        historyList.removeAt(i)
        keywordHistoryDatabase.deleteKeyword(keywordHistoryItem.keyword)
        updateEmptyHistoryView()
    }

    override fun onSearchPaused() {
    }

    override fun onSearchResumed() {
    }

    override fun onBackPressed() {
        // The first back press from results shows the history again. The next
        // press clears a non-empty query. Only then does the screen close.
        if (findViewById<View>(R.id.historySearchView).visibility != View.VISIBLE) {
            // First press from the results view only switches back to history. The text is left as
            // it is.
            this.findViewById<View>(R.id.historySearchView).visibility = View.VISIBLE
            this.findViewById<View>(R.id.pagerView).visibility = View.GONE
        } else if ((this.findViewById<View>(R.id.edtSearch) as EditText).text.length > 0) {
            (this.findViewById<View>(R.id.edtSearch) as EditText).setText("")
            setHistoryVisible(true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds a new adapter for each result set and makes the suggestion list visible every time it
     * is called.
     */
    override fun showSuggestions(arrayList: ArrayList<String>?) {
        findViewById<View>(R.id.rvSearchComplete).visibility = View.VISIBLE
        val sugestionsAdapter = SugestionsAdapter(
            this,
            arrayList, this
        )
        (findViewById<View>(R.id.rvSearchComplete) as ListView).adapter = sugestionsAdapter
        sugestionsAdapter.notifyDataSetChanged()
    }

    override fun onSearchCleared() {
    }

    /**
     * Jumps to index 2 without checking the page count, then submits through performSearch, which
     * saves the keyword and posts it for the current page.
     */
    override fun onSuggestClicked(str: String) {
        (this.findViewById<View>(R.id.viewPager) as SwipeViewPager).setCurrentItem(2)
        currentKeyword = str
        (this.findViewById<View>(R.id.edtSearch) as EditText).setText(str)
        (this.findViewById<View>(R.id.edtSearch) as EditText).setSelection(str.length)
        performSearch(str)
    }

    /**
     * Being sticky, the last event posted before this subscriber registers is delivered as well.
     * Events are ignored unless their page equals the pager's current page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun canShowSuggest(canShowSuggestSearchInOutEvent: CanShowSuggestSearchInOutEvent) {
        val canShow = canShowSuggestSearchInOutEvent.canShow

        if (canShowSuggestSearchInOutEvent.page ==
            (findViewById<View?>(R.id.viewPager) as SwipeViewPager).getCurrentItem()) {
            if (canShow) {
                // Schedules a fetch only when the box holds text that the watcher has not yet
                // recorded in currentKeyword, and only when an online page exists.
                if (currentKeyword !=
                    (findViewById<View>(R.id.edtSearch) as EditText).text.toString() && pagerAdapter.getCount() > 2) {
                    val runnable: Runnable? = searchRunnable
                    if (!(runnable == null || handler == null)) {
                        handler?.removeCallbacks(runnable)
                    }
                    // Debounce suggestion requests by one second
                    val newRunnable = Runnable { requestSuggestions(this@ActivitySearch) }
                    searchRunnable = newRunnable
                    // Each new event cancels the pending runnable before posting another. For
                    // example, events at 0 ms and 600 ms lead to a single fetch at about 1600 ms.
                    handler?.postDelayed(newRunnable, 1000L)
                }
            } else if (pagerAdapter.getCount() > 2) {
                // A false canShow hides the suggestion list and drops any fetch still waiting.
                this.findViewById<View>(R.id.rvSearchComplete).visibility = View.GONE
                val runnable = searchRunnable
                if (!(runnable == null || handler == null)) {
                    handler?.removeCallbacks(runnable)
                }
            }
        }
    }

    /**
     * Reads the text box when the runnable fires, not when it was scheduled, so the fetch uses the
     * latest typed text.
     */
    private fun requestSuggestions(activitySearch: ActivitySearch) {
        activitySearch.requestSuggestionUtils.fetchSuggestions((activitySearch.findViewById<View>(R.id.edtSearch) as EditText).text.toString())
    }

}
