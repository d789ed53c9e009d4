/*
 * Checks the app's SQLite helpers and their DAO wrappers against Robolectric's application, cast
 * to BaseApplication. Each test builds a DAO on a new helper, writes rows through the DAO, reads
 * them back, and checks ordering, refused duplicates and deletion. The keyword test writes its
 * rows with raw SQL instead. song makes MusicItems that differ only in id, title and file path, so
 * the playlist tests hinge on whether that path exists.
 */
package com.lanbefen.musicvideoplayer.databases

import org.robolectric.RuntimeEnvironment
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerDaoDatabase
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerHelperDatabase
import com.lanbefen.musicvideoplayer.databases.fast_search_database.KeywordHistoryDatabase
import com.lanbefen.musicvideoplayer.databases.fast_search_database.KeywordHistoryHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistMusicDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_music_database.PlaylistSongSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoDatabase
import com.lanbefen.musicvideoplayer.databases.playlist_video_database.FavoriteVideoSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.models.MusicItem
import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem
import com.lanbefen.musicvideoplayer.models.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabasesTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication

    /**
     * Title is "Song <id>"; every other field is fixed, so two items with the same id and path
     * compare by nothing else.
     */
    private fun song(id: Long, path: String) =
        MusicItem(id, "Song $id", "Artist", "Album", 1, 7L, "", path, false, "2020", "", 3L, "1000", 0L, 0)

    @Test
    fun playlistSongsAreAddedListedRemovedAndDroppedWhenTheFileIsGone() {
        // here exists on disk. gone lies in the same directory with a nanoTime suffix, so no file
        // of that name exists.
        val here = File.createTempFile("song", ".mp3")
        val gone = File(here.parentFile, "gone-${System.nanoTime()}.mp3")
        val playlist = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "PLAYLIST_TEST"))
        playlist.addOrUpdateSong(song(1, here.path))
        playlist.addOrUpdateSong(song(2, gone.path))
        // Only song 1 is listed: song 2 was added, but its file does not exist.
        assertEquals(listOf(1L), playlist.getSongs().map { it.id })
        // the song whose file is gone left the table too
        assertEquals(null, playlist.findSong(song(2, gone.path)))
        playlist.removeSong(song(1, here.path))
        assertTrue(playlist.getSongs().isEmpty())
    }

    @Test
    fun mostPlayedCountsEachPlayAndOrdersByIt() {
        // Both songs get real temporary files, so neither is dropped as missing and the ordering
        // reflects play counts alone.
        val files = (1..2).map { File.createTempFile("song", ".mp3") }
        val mostPlaying = PlaylistMusicDatabase(PlaylistSongSqLiteHelperDatabase(app, "TABLE_MOST_PLAYING"))
        mostPlaying.addSongToMostPlaying(song(1, files[0].path))
        // Song 2 is counted twice against song 1's once, so sorting by plays puts id 2 before id
        // 1.
        repeat(2) { mostPlaying.addSongToMostPlaying(song(2, files[1].path)) }
        mostPlaying.sortByMostPlayed()
        assertEquals(listOf(2L, 1L), mostPlaying.getSongs().map { it.id })
    }

    @Test
    fun favoriteVideosAreStoredListedAndRemoved() {
        val favorites = FavoriteVideoDatabase(FavoriteVideoSqLiteHelperDatabase(app))
        val video = VideoItem(5L, "Clip", "/sdcard/clip.mp4", "Artist", 3000L, 2L, "640x360", 1700000000L)
        assertTrue(favorites.insertFavoriteVideo(video) > 0)
        // A second insert of the same video returns -1, so the duplicate is refused and exactly
        // one row is stored.
        assertEquals(-1L, favorites.insertFavoriteVideo(video))
        val stored = favorites.displayFavoriteVideo().single()
        // videoId, size and dateAdded are long fields; checking all three shows they round-trip
        // without truncation.
        assertEquals(listOf(5L, 2L, 1700000000L), listOf(stored.videoId, stored.size, stored.dateAdded))
        favorites.deleteFavoriteVideo(video)
        assertFalse(favorites.isFavoriteVideo(video))
    }

    @Test
    fun equalizerPresetsAreSeededUpdatedAndTheCustomOneDeleted() {
        val presets = EqualizerDaoDatabase(EqualizerHelperDatabase(app))
        // A new helper seeds 11 presets, and "Custom" is among them, so inserting another "Custom"
        // is refused.
        assertEquals(11, presets.getPresets().size)
        assertFalse(presets.insertPreset(PresetEqualizerItem("Custom", 1, 1, 1, 1, 1)))
        presets.updatePreset(PresetEqualizerItem("Custom", 100, 200, 300, 400, 500))
        val custom = presets.getPresets().single { it.name == "Custom" }
        assertEquals(listOf(100, 200, 300, 400, 500), listOf(custom.slider0, custom.slider1, custom.slider2, custom.slider3, custom.slider4))
        // deleteCustomPreset reports one removed row, leaving the 10 seeded presets that are not
        // Custom.
        assertEquals(1L, presets.deleteCustomPreset())
        assertEquals(10, presets.getPresets().size)
    }

    @Test
    fun keywordHistoryListsNewestFirstAndDeletesOne() {
        val history = KeywordHistoryDatabase(KeywordHistoryHelperDatabase(app))
        // Rows go straight into TABLE_KEYWORD with TIME_ADDED 1 and 2; jazz has the larger time
        // and must come first.
        val db = history.helper.writableDatabase
        for ((keyword, time) in listOf("rock" to 1L, "jazz" to 2L)) {
            db.execSQL("INSERT INTO TABLE_KEYWORD(KEYWORD, TIME_ADDED) VALUES (?, ?)", arrayOf(keyword, time))
        }
        assertEquals(listOf("jazz", "rock"), history.allKeyword.map { it.keyword })
        history.deleteKeyword("jazz")
        assertEquals(listOf("rock"), history.allKeyword.map { it.keyword })
    }
}
