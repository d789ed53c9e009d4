/*
 * Loads a lyrics search page in a WebView and watches the clipboard for the text the user copies
 * from it. Each clipboard change goes through clipListener into onLyricSelected, which opens the
 * confirmation panel. OnClick then saves, hides the panel or closes, and saveLyric writes the row
 * and notifies the viewer. The clipboard listener is added in onCreate and removed in onDestroy.
 */
package com.lanbefen.musicvideoplayer.view.activity.lyrics

import android.content.ClipboardManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.ButterKnife
import com.beardedhen.androidbootstrap.BootstrapProgressBar
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsDaoDatabase
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsHelperDatabase
import com.lanbefen.musicvideoplayer.eventbus.LyricEvent
import com.lanbefen.musicvideoplayer.models.MusicItem
import org.greenrobot.eventbus.EventBus

/**
 * Web search for the lyrics of a song (extras URL_LYRIC: the search page, SONG: the MusicItem).
 * The user selects the lyrics in the page and copies them; the copied text is previewed, and
 * saving stores it as plain text (TYPE_LYRIC 1) in the LYRICS row of the song's path, replacing a
 * saved one, then posts a sticky LyricEvent(true) so the lyrics viewer reloads, and closes.
 */
class ActivityBrowserLyrics : BaseActivity() {
    /**
     * Bound by ButterKnife.bind in onCreate; being lateinit, any access before that throws.
     */
    lateinit var webviewLyric: WebView
    lateinit var loadingView: BootstrapProgressBar
    lateinit var viewAskSaveLyric: ConstraintLayout
    lateinit var tooltipCopy: LinearLayout
    lateinit var tvPreviewLyric: TextView
    lateinit var btnCancelSave: TextView
    lateinit var btnSaveLyric: TextView
    lateinit var btnBack: ImageButton
    lateinit var imgTheme: ImageView
    lateinit var blackTspView: View
    private var song: MusicItem? = null
    private lateinit var clipboard: ClipboardManager
    /**
     * Reads only the first item of the primary clip, coerced to text whatever its kind; a clip
     * with no items is ignored.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)
            ?.let { onLyricSelected(it.toString()) }
    }

    override fun attachMusicService() {}
    override fun attachVideoService() {}
    override fun updateBottomPlayer() {}
    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser_lyrics)
        ButterKnife.bind(this)
        applyThemeOverlay(imgTheme, blackTspView)
        song = intent.getSerializableExtra("SONG") as MusicItem?
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.addPrimaryClipChangedListener(clipListener)
        // JavaScript is enabled for the search page; the client only toggles the loading bar, so
        // links followed in the page still load inside the WebView.
        webviewLyric.settings.javaScriptEnabled = true
        webviewLyric.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadingView.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loadingView.visibility = View.GONE
            }
        }
        webviewLyric.loadUrl(intent.getStringExtra("URL_LYRIC") ?: "")
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        super.onDestroy()
    }

    /** Text the user copied from the page: shown for confirmation unless blank. */
    fun onLyricSelected(text: String) {
        // Blank text, such as whitespace only, leaves the panel as it is.
        if (text.isBlank()) return
        tvPreviewLyric.text = text
        viewAskSaveLyric.visibility = View.VISIBLE
    }

    /**
     * Dispatches clicks by view id; view_click hides the panel just as the cancel button does.
     */
    fun OnClick(view: View) {
        when (view.id) {
            R.id.btn_save_lyric -> saveLyric()
            R.id.btn_cancel_save, R.id.view_click -> viewAskSaveLyric.visibility = View.GONE
            R.id.btn_back -> finish()
        }
    }

    /**
     * Opens the lyrics database writable and writes through SQLite replace, which removes a
     * conflicting row before inserting. It closes the helper, then posts the sticky event before
     * finishing; being sticky, the event still reaches a viewer that registers after this screen
     * closes.
     */
    private fun saveLyric() {
        val dao = LyricsDaoDatabase(LyricsHelperDatabase(this))
        dao.database = dao.helper.writableDatabase
        val values = ContentValues()
        values.put("PATH_SONG", song?.path)
        values.put("NAME_SONG", song?.title)
        values.put("LYRIC_SONG", tvPreviewLyric.text.toString())
        values.put("TYPE_LYRIC", 1)
        dao.database.replace("LYRICS", null, values)
        dao.helper.close()
        EventBus.getDefault().postSticky(LyricEvent(true))
        finish()
    }
}
