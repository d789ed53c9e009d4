/*
 * Runs the lyrics screen end to end against each source the app reads: the song file's tag, a .lrc
 * file in the song folder, a saved database row, an online lookup and a lyric picked from a web
 * search. Each test starts a MusicRig over a temporary folder and points
 * FindLyricsUtils.URL_PROPERTY at a local address. By default nothing listens there; lyricsService
 * can put an HTTP server there that records each query. openLyrics plays song 0, pauses it and
 * opens the viewer from the player's button. settle then waits until the viewer has finished
 * loading, so the assertions read its final text and views. The last test checks the LRC parser on
 * its own.
 */
package com.lanbefen.musicvideoplayer.lyrics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsDaoDatabase
import com.lanbefen.musicvideoplayer.databases.lyrics_database.LyricsHelperDatabase
import com.lanbefen.musicvideoplayer.models.lyrics.SynchronizedLyricsLRC
import com.lanbefen.musicvideoplayer.music.MusicRig
import com.lanbefen.musicvideoplayer.music.PacedAudioTrack
import com.lanbefen.musicvideoplayer.service.MusicPlayerService
import com.lanbefen.musicvideoplayer.view.activity.lyrics.ActivityBrowserLyrics
import com.lanbefen.musicvideoplayer.view.activity.lyrics.ActivityLyricsViewer
import com.lanbefen.musicvideoplayer.view.activity.lyrics.FindLyricsUtils
import com.lanbefen.musicvideoplayer.view.activity.lyrics.LyricsItem
import com.lanbefen.musicvideoplayer.view.activity.player.ActivityMusicPlayer
import com.sun.net.httpserver.HttpServer
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class LyricsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: MusicRig
    private var server: HttpServer? = null
    /**
     * Raw query strings the local server received, in order; only tests that start a server fill
     * it.
     */
    private val queries = ArrayList<String>()
    /**
     * The WAV file behind the rig's first song, which the tag and .lrc tests write beside or into.
     */
    private val song get() = File(rig.songs[0].path)

    @Before
    fun setUp() {
        rig = MusicRig(folder.root)
        // Every test starts with no server listening, so any online lookup fails to connect unless
        // the test replaces it.
        lyricsService(null)
    }

    @After
    fun tearDown() {
        rig.close()
        server?.stop(0)
        // Clearing the property keeps one test's server address from leaking into the next test
        // run in the same JVM.
        System.clearProperty(FindLyricsUtils.URL_PROPERTY)
    }

    /** A lyrics service on this machine answering [answer] as HTML; null: nothing listens there. */
    private fun lyricsService(answer: String?) {
        // Taking a free port and closing the socket at once leaves an address where nothing
        // answers, which is what the null case needs.
        var port = ServerSocket(0).use { it.localPort }
        if (answer != null) {
            val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            http.createContext("/lyrics") { exchange ->
                queries.add(exchange.requestURI.rawQuery)
                val body = answer.toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                // HttpServer treats a length of -1 as "no body", so an empty answer is sent as a
                // response with no content rather than as a chunked one.
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            http.start()
            server = http
            port = http.address.port
        }
        // Set last, after any server is started, so the URL always carries the port that is really
        // in use.
        System.setProperty(FindLyricsUtils.URL_PROPERTY, "http://localhost:$port/lyrics")
    }

    /** Song 0 plays and is paused; the player's lyrics button opens the viewer, which settles. */
    private fun openLyrics(): ActivityLyricsViewer {
        val player = rig.open(ActivityMusicPlayer::class.java)
        rig.service.playFromList(player, rig.songs, 0)
        rig.runUntil { rig.playing(0) }
        // Pausing through the service action means the viewer opens on a song that is loaded but
        // not advancing.
        rig.app.startService(Intent(rig.app, MusicPlayerService::class.java).setAction("const.action_toggle_play_music"))
        rig.idle()
        // Earlier launches such as the player screen are dropped here, so nextStartedActivity
        // below returns the one the lyrics button started.
        shadowOf(rig.app).clearNextStartedActivities()
        player.findViewById<View>(R.id.btnLyricViewer).performClick()
        val viewer = rig.open(ActivityLyricsViewer::class.java, shadowOf(rig.app).nextStartedActivity)
        settle(viewer)
        return viewer
    }

    private fun settle(viewer: ActivityLyricsViewer) {
        // The clock is first moved on 1600 ms, then the test waits until the loading view is
        // hidden, which marks the end of the lookup.
        rig.idle(1600)
        rig.runUntil { viewer.findViewById<View>(R.id.loadingView).visibility == View.GONE }
    }

    private fun shown(viewer: ActivityLyricsViewer) = viewer.findViewById<TextView>(R.id.tvLyrics).text.toString().trim()

    /**
     * Writes the lyrics field into the song's WAV tag, creating a tag if there is none; commit
     * saves it to the file before the viewer reads it.
     */
    private fun tagLyric(text: String) = AudioFileIO.read(song).run {
        tagOrCreateAndSetDefault.setField(FieldKey.LYRICS, text)
        commit()
    }

    private fun savedRows() = LyricsDaoDatabase(LyricsHelperDatabase(rig.app)).allLyrics

    @Test
    fun theLyricInTheFileTagIsShown() {
        tagLyric("Tag line one\nTag line two")
        assertEquals("Tag line one\nTag line two", shown(openLyrics()))
    }

    @Test
    fun anLrcFileBesideTheSongIsParsedAndWinsOverAPlainTag() {
        tagLyric("plain words")
        // The lines are written out of order but shown sorted by time, and the [ar:] metadata line
        // does not appear. The file named other.lrc is not used, and the plain tag loses to the
        // timed file.
        File(folder.root, "01 SONG0.lrc").writeText("[ar:Artist]\n[00:02.00]second\n[00:01.00]first\n")
        File(folder.root, "other.lrc").writeText("[00:01.00]not this song\n")
        assertEquals("first\nsecond", shown(openLyrics()))
    }

    @Test
    fun aSavedRowIsShownWhenTheFileHasNone() {
        val values = ContentValues().apply {
            // The stored lyric holds HTML, and the screen shows it as plain text: "<b>Saved</b>
            // line" appears as "Saved line".
            put("PATH_SONG", song.path); put("NAME_SONG", "Song 0"); put("LYRIC_SONG", "<b>Saved</b> line"); put("TYPE_LYRIC", 0)
        }
        LyricsHelperDatabase(rig.app).writableDatabase.insert("LYRICS", null, values)
        assertEquals("Saved line", shown(openLyrics()))
    }

    @Test
    fun theOnlineLookupIsShownAndSaved() {
        lyricsService("Online one<br>Online two")
        val viewer = openLyrics()
        assertEquals("Online one\nOnline two", shown(viewer))
        // The song title is sent form-encoded as q, so "Song 0" arrives as "Song+0".
        assertEquals(listOf("q=Song+0"), queries)
        val row = savedRows().single()
        // The row keeps the raw HTML answer, not the text shown, with type 0 for a lyric found
        // online.
        assertEquals(listOf(song.path, "Online one<br>Online two", 0), listOf(row.pathSong, row.lyricSong, row.typeLyric))
    }

    @Test
    fun anEmptyAnswerOffersTheSearchAndAFailedFindOpensTheWebSearch() {
        lyricsService("")
        val viewer = openLyrics()
        // An empty answer shows the search view in place of the lyrics scroll view and saves no
        // row.
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.lyricsSearchView).visibility)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.scrollView).visibility)
        assertTrue(savedRows().isEmpty())
        // With the server stopped, pressing find cannot reach the service, and the app falls back
        // to opening the browser screen.
        server!!.stop(0)
        viewer.findViewById<View>(R.id.btnFindLyrics).performClick()
        rig.runUntil { shadowOf(rig.app).peekNextStartedActivity() != null }
        assertEquals(ActivityBrowserLyrics::class.java.name, shadowOf(rig.app).nextStartedActivity.component?.className)
    }

    @Test
    fun aLyricPickedInTheWebSearchIsSavedAndShown() {
        val viewer = openLyrics()
        viewer.findViewById<View>(R.id.btnFindOtherLyric).performClick()
        val search = shadowOf(rig.app).nextStartedActivity
        // The web search is a Google query built from "lyric" and the song title.
        assertEquals("https://www.google.com/search?q=lyric+Song+0", search.getStringExtra("URL_LYRIC"))
        val browser = rig.open(ActivityBrowserLyrics::class.java, search)
        (rig.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("lyric", "Picked one\nPicked two"))
        assertEquals(View.VISIBLE, browser.viewAskSaveLyric.visibility)
        assertEquals("Picked one\nPicked two", browser.tvPreviewLyric.text.toString())
        browser.btnSaveLyric.performClick()
        assertTrue(browser.isFinishing)
        settle(viewer)
        assertEquals("Picked one\nPicked two", shown(viewer))
        // A lyric picked from the web is saved with type 1, unlike the online lookup's 0.
        assertEquals(1, savedRows().single().typeLyric)
    }

    @Test
    fun lrcTimeTagsOffsetAndMetadata() {
        val lrc = SynchronizedLyricsLRC()
        // With offset 500, each time has 500 ms taken off: [00:01.00] gives 500, [00:02.00] gives
        // 1500 and [00:04.5] gives 4000. A line with two tags yields one entry per tag, and the
        // lines come out sorted.
        lrc.text = "[ti:Song]\n[offset:500]\n[00:02.00][00:04.5]chorus\n[00:01.00]first\nuntimed line"
        assertTrue(lrc.tryParse())
        assertEquals(listOf(500L, 1500L, 4000L), lrc.lines.map { it.time })
        // After parsing, the text is rebuilt from the timed lines only, each ending in a newline.
        // The [ti:] line and the untimed line are dropped.
        assertEquals("first\nchorus\nchorus\n", lrc.text)
        assertTrue(LyricsItem.canParseText("[01:02.03]x"))
        // Brackets alone are not enough: only text with a time tag counts as parsable.
        assertFalse(LyricsItem.canParseText("just words [not a tag]"))
    }
}
