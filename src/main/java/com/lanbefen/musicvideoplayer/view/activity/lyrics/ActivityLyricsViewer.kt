/*
 * Shows lyrics for the music service's current song, searching several sources in turn.
 * updateLyrics waits 1.5 s, then a background task reads the file's embedded LYRICS tag, or else a
 * matching .lrc/.txt file in the same folder. It parses that text, puts the result in
 * musicService.pendingText and lets showLyricText render it. If no file text is found,
 * loadLocalLyric looks for a saved row in the lyrics database. If there is none, findLyricsOnline
 * queries FindLyricsUtils and saves what it returns. Each path switches between three panels
 * (loadingView, scrollView and lyricsSearchView), and pendingText is the hand-off between the
 * background read and the UI.
 */
package com.lanbefen.musicvideoplayer.view.activity.lyrics

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView

import com.lanbefen.customnativeads.TemplateSmallView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsDaoDatabase
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsHelperDatabase
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsOnlineDatabase
import com.lanbefen.musicvideoplayer.eventbus.ChangePageEvent
import com.lanbefen.musicvideoplayer.eventbus.LyricEvent
import com.lanbefen.musicvideoplayer.eventbus.ShowLyricEvent
import com.lanbefen.musicvideoplayer.eventbus.StopServiceEvent
import com.lanbefen.musicvideoplayer.netutils.OnFindLyricSuccessful
import com.lanbefen.musicvideoplayer.utils.MusicUtils

import java.io.File
import java.io.FileFilter
import java.net.URLEncoder
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

class ActivityLyricsViewer : BaseActivity() {
    /**
     * Delay timer for updateLyrics. Each call cancels the previous timer and makes a new one, so
     * calls made within 1.5 s lead to only one lookup.
     */
    var searchTimer: CountDownTimer? = null
    /**
     * The most recent background lyrics read. It is cancelled before a new one starts.
     */
    var lyricsTask: AsyncTask<*, *, *>? = null
    /**
     * Set in onCreate. These lateinit fields throw if they are read before onCreate has run.
     */
    lateinit var lyricsHelper: LyricsHelperDatabase
    lateinit var lyricDao: LyricsDaoDatabase
    /**
     * Stops the ad from loading twice within one instance.
     */
    var adLoaded = false

    /**
     * Connects the music bottom player and sets this activity as the service's lyricsViewer. It
     * then calls updateLyrics through that reference, so lyrics load as soon as the service is
     * bound.
     */
    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
        musicService?.lyricsViewer = this
        musicService?.lyricsViewer?.updateLyrics()
    }

    /**
     * The YouTube bottom player is shown only while youtubeService exists and reports
     * isInBackground; in that case its frameVideo receives the player view. Otherwise the bar is
     * hidden.
     */
    override fun updateBottomPlayer() {
        initYoutubeBottomPlayer()
        val service = youtubeService
        if (service != null && service.isInBackground) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.let { youtubeService?.setBottomPlayerView(it) }
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
        } else {
            youtubeBottomPlayer?.visibility = View.GONE
        }
    }

    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    /**
     * Binds the layout, themes it and wires every button, the search field and the lyrics text to
     * their handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lyrics_fragment)
        val imageTheme = findViewById<ImageView>(R.id.imgTheme)
        val blackTspView = findViewById<View>(R.id.blackTspView)
        applyThemeOverlay(imageTheme, blackTspView)
        if (!adLoaded) {
            adLoaded = true
            // loadNativeAd runs on a new thread so the ad request does not hold up onCreate.
            val t = Thread { this.loadNativeAd() }
            t.start()
        }
        // lyricDao must exist before any lookup, because loadLocalLyric and onLyricFound use
        // it.
        lyricsHelper = LyricsHelperDatabase(this)
        lyricDao = LyricsDaoDatabase(lyricsHelper)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { this.onBackClick(it) }
        findViewById<View>(R.id.btnFindLyrics).setOnClickListener { this.onFindLyricsClick(it) }
        findViewById<View>(R.id.btnCancelFindLyrics)
            .setOnClickListener { this.onCancelFindClick(it) }
        findViewById<View>(R.id.btnFindOtherLyric)
            .setOnClickListener { this.onFindOtherLyricsClick(it) }
        findViewById<EditText>(R.id.edtNameSong).setOnEditorActionListener { v, actionId, event ->
            this.onSearchEditorAction(
                v,
                actionId,
                event
            )
        }
        findViewById<View>(R.id.tvLyrics).setOnClickListener { onLyricsTextClick(it) }
        // Gives the "find other" button an underlined label. From API N the two-argument fromHtml
        // is used, because the one-argument form is deprecated there. Both branches build the same
        // string.
        val sourceProvider = findViewById<TextView>(R.id.btnFindOtherLyric)
        var htmlDoc:String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlDoc = "<u>" +getString(R.string.txt_find_on_gg)+"</u>"
            sourceProvider.setText(
                Html.fromHtml(htmlDoc, Html.FROM_HTML_MODE_COMPACT)
            )
        } else {
            htmlDoc = "<u>" +getString(R.string.txt_find_on_gg)+"</u>"
            sourceProvider.setText(Html.fromHtml(htmlDoc))
        }
    }

    /**
     * A service disconnecting does not change this screen's views.
     */
    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    /**
     * Sticky, so a save posted before this subscriber registered still triggers a reload.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN, sticky = true
    )
    /**
     * Reloads only when isSaveLyric is true. It then posts a sticky LyricEvent(false), which
     * replaces the stored sticky event, so a later registration does not reload again.
     */
    fun onMessageEvent(event: LyricEvent?) {
        if (event != null && event.isSaveLyric) {
            updateLyrics()
            EventBus.getDefault().postSticky(LyricEvent(false))
        }
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN,
        sticky = true
    )
    /**
     * Closes the screen only when type is 1 and isStop is true; other StopServiceEvents are
     * ignored.
     */
    fun stopServiceMusic(event: StopServiceEvent) {
        if (event.type == 1 && event.isStop) {
            finish()
        }
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN,
        sticky = true
    )
    fun changePage(event: ChangePageEvent) {
    }

    /**
     * Does nothing unless the lyrics layout is present. It shows the loading panel, puts the
     * current title in the search field and schedules the search through searchTimer.
     */
    @SuppressLint("StaticFieldLeak")
    fun updateLyrics() {
        if (findViewById<View>(R.id.lyricsSearchView) != null) {
            findViewById<View>(R.id.lyricsSearchView).visibility =
                View.GONE
            findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
            findViewById<View>(R.id.scrollView).visibility = View.GONE
            findViewById<EditText>(R.id.edtNameSong).setText(musicService?.getCurrentItem()?.title)
            if (searchTimer != null) {
                searchTimer!!.cancel()
            }
            // onFinish fires 1500 ms after start. The 500 ms ticks are ignored, so the timer only
            // serves as a delay.
            searchTimer = object : CountDownTimer(1500, 500) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    // cancel(false) does not interrupt a doInBackground that is already running,
                    // and the body never checks isCancelled, so an older read can still finish and
                    // write pendingText.
                    if (lyricsTask != null) {
                        lyricsTask!!.cancel(false)
                    }
                    // The song is read when the timer ends, not when updateLyrics was called, so a
                    // track change during the delay is picked up.
                    val songItem = musicService?.getCurrentItem()
                    lyricsTask = object : AsyncTask<Void?, Void?, LyricsItem?>() {
                        override fun doInBackground(vararg voids: Void?): LyricsItem? {
                            var text: String? = null
                            var lyrics: LyricsItem? = null
                            if (songItem != null) {
                                val f = File(songItem.path)
                                try {
                                    // Reading the tag through jaudiotagger can throw for
                                    // unreadable or untagged files. Any exception counts as having
                                    // no embedded lyrics.
                                    text = AudioFileIO.read(f).tag.getFirst(FieldKey.LYRICS)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    text = null
                                }
                                // Embedded tag unusable: look for .lrc/.txt files beside the song
                                if (text == null || text.trim { it <= ' ' }.isEmpty() || !LyricsItem.canParseText(text)) {
                                    val lrcParent = f.absoluteFile.parentFile
                                    if (lrcParent != null && lrcParent.exists() && lrcParent.isDirectory) {
                                        var name = f.name
                                        // Drops only the last extension, so "a.b.mp3" gives "a.b"
                                        // and a name with no dot is kept whole.
                                        val dotPos = name.lastIndexOf('.')
                                        if (dotPos != -1) {
                                            name = name.substring(0, dotPos)
                                        }
                                        // Quoting makes characters such as "(" or "+" in the file
                                        // name or title match literally inside the regex.
                                        name = Pattern.quote(name)
                                        val nameSong: String = Pattern.quote(songItem.title)
                                        val patterns = java.util.ArrayList<Pattern>()
                                        // Two patterns match case-insensitively any .lrc or .txt
                                        // name that contains the audio file's base name or the
                                        // song title. For example, song "Track 01.mp3" matches
                                        // "track 01 (live).LRC".
                                        patterns.add(
                                            Pattern.compile(
                                                String.format(
                                                    ".*%s.*\\.(lrc|txt)",
                                                    name
                                                ), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                                            )
                                        )
                                        patterns.add(
                                            Pattern.compile(
                                                String.format(
                                                    ".*%s.*\\.(lrc|txt)",
                                                    nameSong
                                                ), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
                                            )
                                        )
                                        // listFiles returns null if the folder cannot be read, and
                                        // an empty array if nothing passes MusicUtils.matches.
                                        // Both are checked below.
                                        val lyricsFiles =
                                            lrcParent.listFiles(FileFilter { file ->
                                                MusicUtils.matches(
                                                    patterns,
                                                    file
                                                )
                                            })
                                        if (lyricsFiles != null && lyricsFiles.size > 0) {
                                            // The first non-blank file that passes
                                            // canParseText wins. Otherwise the last non-blank
                                            // file read is kept as a fallback, and listFiles gives
                                            // no guaranteed order. Files that throw while being
                                            // read are skipped.
                                            for (lrcFile in lyricsFiles) {
                                                try {
                                                    val fileText: String = lrcFile.readText()
                                                    if (fileText.trim { it <= ' ' }.isNotEmpty()) {
                                                        if (LyricsItem.canParseText(fileText)) {
                                                            text = fileText
                                                            break
                                                        }
                                                        text = fileText
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // No text from tag or file. pendingText is cleared and the
                            // database/online search runs on the UI thread. The task returns null.
                            if (TextUtils.isEmpty(text)) {
                                musicService?.pendingText = null
                                refreshLyricsOnUi()
                                return lyrics
                            }
                            // Tries each parser class in order and stops at the first one whose
                            // tryParse succeeds; that parser's markMatched(false) result becomes
                            // the lyrics. Instantiation or parse exceptions move on to the next
                            // class.
                            for (parserClass in LyricsItem.parserClasses) {
                                try {
                                    val parser = parserClass.newInstance()
                                    parser.musicItem = songItem
                                    parser.text = text
                                    if (parser.tryParse()) {
                                        lyrics = parser.markMatched(false)
                                        break
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // No parser accepted the text: keep it as plain lyrics
                            if (lyrics == null) {
                                lyrics = LyricsItem()
                                lyrics.musicItem = songItem
                                lyrics.text = text
                                lyrics.markMatched(false)
                            }
                            Log.e("Lyric", "updateLyrics \n" + lyrics.getNormalizedText())
                            // The normalized text is handed over through the service.
                            // showLyricText must run on the UI thread because it touches views.
                            musicService?.pendingText = lyrics.getNormalizedText()
                            runOnUiThread { showLyricText() }
                            return lyrics
                        }
                    }.execute()
                }
            }
            // Starts the delay. Earlier timers were cancelled above, so only this one reaches
            // onFinish.
            searchTimer!!.start()
        }
    }

    /**
     * loadLocalLyric changes views and may start an online search, so it is posted to the UI
     * thread. It runs at once if called from there already.
     */
    private fun refreshLyricsOnUi() {
        runOnUiThread { loadLocalLyric() }
    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    private fun onCancelFindClick(v: View) {
        finish()
    }

    /**
     * Searches online only when the active network reports connected; otherwise it shows a
     * no-internet toast.
     */
    private fun onFindLyricsClick(v: View) {
        val conManager = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = conManager.activeNetworkInfo
        if (netInfo != null && netInfo.isConnected) {
            findLyricsOnline(true)
        } else {
            showToast(getString(R.string.txt_no_internet))
        }
    }

    /**
     * Opens the lyrics browser without trying FindLyricsUtils. If the search field is empty, it
     * first fills it with the current song title.
     */
    private fun onFindOtherLyricsClick(v: View) {
        val conManager = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = conManager.activeNetworkInfo
        if (netInfo != null && netInfo.isConnected) {
            hideKeyboard()
            findViewById<View>(R.id.scrollView).visibility = View.GONE
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.edtNameSong).text)) {
                findViewById<EditText>(R.id.edtNameSong).setText(
                    musicService?.getCurrentItem()?.title
                )
            }
            val songName = findViewById<EditText>(R.id.edtNameSong).text.toString()
            findViewById<View>(R.id.loadingView).visibility = View.GONE
            findViewById<View>(R.id.lyricsSearchView).visibility =
                View.VISIBLE
            // The query is "lyric+" plus the URL-encoded name. For example, "Hello World" encodes
            // to "Hello+World".
            val URL_LYRIC: String =
                "https://www.google.com/search?q=lyric+" + URLEncoder.encode(songName, "UTF-8")
            startActivity(Intent(this, ActivityBrowserLyrics::class.java)
                .putExtra("URL_LYRIC", URL_LYRIC)
                .putExtra("SONG", musicService?.getCurrentItem()))
        } else {
            showToast(getString(R.string.txt_no_internet))
        }
    }

    /**
     * Only IME_ACTION_DONE starts a search and consumes the event. Other actions return false so
     * the default editor handling applies.
     */
    private fun onSearchEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            findLyricsOnline(true)
            return true
        }
        return false
    }

    /**
     * Posted sticky, so a subscriber that registers later still receives the request.
     */
    private fun onLyricsTextClick(v: View?) {
        EventBus.getDefault().postSticky(ShowLyricEvent(true))
    }

    private fun loadNativeAd() {
        loadNativeAdsSmall(findViewById<TemplateSmallView>(R.id.nativeAdsViewSmall))
    }

    /**
     * showBrowser is true for user-started searches. loadLocalLyric passes false, so an automatic
     * miss only shows the search panel without opening the browser.
     */
    fun findLyricsOnline(showBrowser: Boolean) {
        hideKeyboard()
        if (findViewById<View>(R.id.lyricsSearchView) != null) {
            findViewById<View>(R.id.lyricsSearchView).visibility =
                View.GONE
            findViewById<View>(R.id.scrollView).visibility = View.GONE
            findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
            val findLyricsUtils = FindLyricsUtils(this)
            // find lyrics via findLyricsUtils API.
            val songName = findViewById<EditText>(R.id.edtNameSong).text.toString()
            // songName is captured before the request, so the fallback URL uses the name searched
            // for even if onLyricNotFound refills the field.
            findLyricsUtils.findLyrics(songName, object : OnFindLyricSuccessful {
                override fun onLyricNotFound() {
                    musicService?.pendingText = null
                    // Skips all UI work when the layout views are no longer found.
                    if (findViewById<View>(R.id.edtNameSong) != null) {
                        if (TextUtils.isEmpty(
                                findViewById<EditText>(R.id.edtNameSong).text
                            )
                        ) {
                            findViewById<EditText>(R.id.edtNameSong).setText(
                                musicService?.getCurrentItem()?.title
                            )
                        }

                        findViewById<View>(R.id.loadingView).visibility = View.GONE
                        findViewById<View>(R.id.lyricsSearchView).visibility =
                            View.VISIBLE
                        val URL_LYRIC: String =
                            "https://www.google.com/search?q=lyric+" + URLEncoder.encode(songName, "UTF-8")
                        if (showBrowser) {
                            startActivity(Intent(this@ActivityLyricsViewer, ActivityBrowserLyrics::class.java)
                                .putExtra("URL_LYRIC", URL_LYRIC)
                                .putExtra("SONG", musicService?.getCurrentItem()))
                        }
                    }
                }


                // Clears the search field. A non-null result also clears pendingText so a later
                // showLyricText does not show older text. An empty result shows the search panel;
                // non-empty text is saved and displayed.
                override fun onLyricFound(lyricText: String?) {
                    findViewById<EditText>(R.id.edtNameSong).setText("")
                    Log.e("Lyric", "setLyricGGFinderHTML \n" + lyricText)
                    if (lyricText != null) {
                        musicService?.pendingText = null
                    }

                    if (TextUtils.isEmpty(lyricText)) {
                        findViewById<View>(R.id.lyricsSearchView).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.loadingView).visibility = View.GONE
                        findViewById<View>(R.id.scrollView).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.loadingView).visibility = View.GONE
                        findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, 0, 2500)
                        findViewById<View>(R.id.lyricsSearchView).visibility =
                            View.GONE
                        findViewById<View>(R.id.scrollView).visibility = View.VISIBLE
                        if (lyricText != null) {
                            val songItem = musicService?.getCurrentItem()
                            val nameSong = songItem?.title
                            val pathSong = songItem?.path
                            // The text is stored in LYRICS with TYPE_LYRIC 0, which loadLocalLyric
                            // later renders directly as HTML; a row saved before for the path is
                            // replaced. A writable database is opened before every save.
                            lyricDao.database =
                                lyricDao.helper.getWritableDatabase()
                            val initialValues = ContentValues()
                            initialValues.put("NAME_SONG", nameSong)
                            initialValues.put("PATH_SONG", pathSong)
                            initialValues.put("LYRIC_SONG", lyricText)
                            initialValues.put("TYPE_LYRIC", 0)
                            lyricDao.database.replace("LYRICS", null, initialValues)
                        }
                    }

                    // The text is rendered as HTML in both cases, so an empty result clears
                    // tvLyrics.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        findViewById<TextView>(R.id.tvLyrics).text =
                            Html.fromHtml(lyricText, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        findViewById<TextView>(R.id.tvLyrics).text = Html.fromHtml(lyricText)
                    }
                }
            })
        }
    }

    /**
     * Renders pendingText. If it is empty and the song has a title, it falls through to
     * loadLocalLyric, which tries the database and then the online search. With no title, it shows
     * an empty search panel.
     */
    private fun showLyricText() {
        if (findViewById<View?>(R.id.tvLyrics) != null) {
            if (TextUtils.isEmpty(musicService?.pendingText)) {
                findViewById<View>(R.id.lyricsSearchView).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.scrollView).visibility = View.GONE
                if (musicService?.getCurrentItem()?.title != null) {
                    findViewById<EditText>(R.id.edtNameSong).setText(
                        musicService?.getCurrentItem()?.title
                    )
                    refreshLyricsOnUi()
                } else {
                    findViewById<View>(R.id.lyricsSearchView).visibility =
                        View.VISIBLE
                    findViewById<EditText>(R.id.edtNameSong).setText("")
                    findViewById<View>(R.id.loadingView).visibility = View.GONE
                    findViewById<View>(R.id.scrollView).visibility = View.GONE
                }
            } else {
                val text: String? = musicService?.pendingText
                // HTML is detected only by a closing tag: "<b>Hi</b>" is parsed with fromHtml,
                // while "[00:12]Hi" is shown as plain text.
                val isHTML = text != null && text.contains("</")
                if (isHTML) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        findViewById<TextView>(R.id.tvLyrics).text =
                            Html.fromHtml(musicService?.pendingText, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        findViewById<TextView>(R.id.tvLyrics).text = Html.fromHtml(musicService?.pendingText)
                    }
                } else {
                    findViewById<TextView>(R.id.tvLyrics).text = musicService?.pendingText
                }
                // Scrolls back to the top over 2500 ms, so new lyrics start at their first line.
                findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, 0, 2500)
                findViewById<View>(R.id.lyricsSearchView).visibility =
                    View.GONE
                findViewById<View>(R.id.loadingView).visibility = View.GONE
                findViewById<View>(R.id.scrollView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Does nothing when there is no current song. Otherwise it scans every saved row and uses the
     * first one whose pathSong equals the song's path. With no match it falls back to an online
     * search without opening the browser.
     */
    private fun loadLocalLyric() {
        val song = musicService?.getCurrentItem()
        if (song != null) {
            var local: LyricsOnlineDatabase? = null
            val pathSong = song.path
            for (lyric in lyricDao.getAllLyrics()) {
                if (lyric.pathSong == pathSong) {
                    local = lyric
                    break
                }
            }
            if (local != null) {
                val finalLocal = local
                Log.e("Lyric", "setLyricLocalHTML \n" + local.lyricSong)
                runOnUiThread {
                    findViewById<View>(R.id.loadingView).visibility = View.GONE
                    findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, 0, 2500)
                    findViewById<View>(R.id.lyricsSearchView).visibility =
                        View.GONE
                    findViewById<View>(R.id.scrollView).visibility = View.VISIBLE
                    if (finalLocal.lyricSong != null) {
                        musicService?.pendingText = null
                        // Type 0 rows, as written by onLyricFound, are rendered straight from
                        // lyricSong and leave pendingText cleared. Other types go into pendingText
                        // and use the same closing-tag check as showLyricText.
                        if (finalLocal.typeLyric == 0) {
                            musicService?.pendingText = null
                        } else {
                            musicService?.pendingText = finalLocal.lyricSong
                        }

                    }
                    if (finalLocal.typeLyric == 0) {
                        val htmlLyric = finalLocal.lyricSong
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            findViewById<TextView>(R.id.tvLyrics).text =
                                Html.fromHtml(htmlLyric, Html.FROM_HTML_MODE_COMPACT)
                        } else {
                            findViewById<TextView>(R.id.tvLyrics).text = Html.fromHtml(htmlLyric)
                        }

                    } else {
                        val htmlDoc = musicService?.pendingText
                        val isHTML = htmlDoc != null && htmlDoc.contains("</")
                        if (isHTML) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                findViewById<TextView>(R.id.tvLyrics).text =
                                    Html.fromHtml(musicService?.pendingText, Html.FROM_HTML_MODE_COMPACT)
                            } else {
                                findViewById<TextView>(R.id.tvLyrics).text = Html.fromHtml(musicService?.pendingText)
                            }
                        } else {
                            findViewById<TextView>(R.id.tvLyrics).text = musicService?.pendingText
                        }

                    }
                }
            } else {
                findLyricsOnline(false)
            }
        }
    }

    /**
     * Uses the search field's window token, so the keyboard is hidden for this window wherever the
     * focus is.
     */
    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(findViewById<EditText>(R.id.edtNameSong).windowToken, 0)
    }
}
