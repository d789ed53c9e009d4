/*
 * Checks the home tab of the main screen against a media store built from a temporary folder. Each
 * test opens MainActivity through the rig that mediaRig sets up and reads the home lists by laying
 * them out in full and collecting their texts. The first test seeds both YouTube databases before
 * the screen opens and then plays a song, the second removes the home fragment and checks which
 * service connections were released, and the third clicks the library cards and checks which pager
 * pages they select. tearDown closes the rig and clears the store's root property so that no later
 * test sees this folder.
 */
package com.lanbefen.musicvideoplayer.settings

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanbefen.mediastore.FolderMediaStoreProvider
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.favorite.YTFavoriteSqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlayDatabase
import com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play.YTRecentlyPlaySqLiteHelperDatabase
import com.lanbefen.musicvideoplayer.music.MusicRig
import com.lanbefen.musicvideoplayer.music.PacedAudioTrack
import com.lanbefen.musicvideoplayer.models.YoutubeItem
import com.lanbefen.musicvideoplayer.utils.PreferenceUtils
import com.lanbefen.musicvideoplayer.view.activity.main.MainActivity
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.feature.FeatureFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.MusicFragment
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class HomeTest {
    /**
     * A fresh folder for each test; mediaRig points the media store at its root.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: MusicRig

    @Before
    fun setUp() {
        // The rig and the store are built before every test, so each test starts with the same
        // songs and nothing played yet.
        rig = mediaRig(folder.root)
    }

    @After
    fun tearDown() {
        rig.close()
        // The root is a JVM-wide system property, so it has to be cleared by hand or the next
        // test's store would open this deleted folder.
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY)
    }

    /**
     * Lays the list out tall enough that every row gets a view, then flattens every TextView in
     * it, so a title shows up only if its row was bound.
     */
    private fun MainActivity.list(id: Int) = texts(rows(findViewById<RecyclerView>(id)))

    @Test
    fun homeShowsYoutubeItemsAndTheSongJustPlayed() {
        // Uses the title as the item's name, address and one more text field, so each clip is
        // found by that one string.
        val clip = { title: String -> YoutubeItem(null, title, "https://youtube.example/$title", title, 60L, "", "Someone") }
        // Both rows are written before the screen opens, so the home lists have to show them from
        // their first load.
        YTFavoriteDatabase(YTFavoriteSqLiteHelperDatabase(rig.app)).insertFavorite(clip("Favorite clip"))
        YTRecentlyPlayDatabase(YTRecentlyPlaySqLiteHelperDatabase(rig.app)).insert(clip("Recent clip"))
        // Set before MainActivity opens so that the screen and the service start with this loop
        // mode already stored.
        PreferenceUtils().putInt("const.loop_mode", 1)
        val home = rig.open(MainActivity::class.java)
        assertTrue(home.list(R.id.rvFavoriteYoutube).contains("Favorite clip"))
        assertTrue(home.list(R.id.rvRecentlyPlayYT).contains("Recent clip"))
        // Nothing has played yet, so the last-played list must not hold the song that is played
        // below.
        assertFalse(home.list(R.id.rvLastPlayMusic).contains("Song 1"))

        // Plays index 1 of the rig's songs, whose row shows as "Song 1".
        rig.service.playFromList(home, rig.songs, 1)
        rig.runUntil { rig.playing(1) }
        // The last-played list updates after the song starts, so it is polled rather than read
        // once.
        rig.runUntil { home.list(R.id.rvLastPlayMusic).contains("Song 1") }
    }

    @Test
    fun theHomeTabUnbindsAllThreeServicesWhenDestroyed() {
        val home = rig.open(MainActivity::class.java)
        val feature = home.supportFragmentManager.fragments.single { it is FeatureFragment } as FeatureFragment
        // commitNow removes the fragment at once, so its teardown, and with it the unbinding, has
        // happened before the next line runs.
        home.supportFragmentManager.beginTransaction().remove(feature).commitNow()
        val unbound = shadowOf(rig.app).unboundServiceConnections
        // All three of the fragment's connections must be among those the app unbound, not just
        // one of them.
        assertTrue(unbound.containsAll(listOf(feature.videoConnection, feature.musicConnection, feature.youtubeConnection)))
    }

    @Test
    fun theLibraryCardsCountAndOpenTheirTabs() {
        val home = rig.open(MainActivity::class.java)
        val cards = home.findViewById<RecyclerView>(R.id.rvCountSong)
        // Only texts that start with a digit are kept, which drops the card labels; the counts are
        // the three songs in the rig's folder, all on one album and one artist, and no videos.
        assertEquals(listOf("3 songs", "1 albums", "1 artists", "0 videos"), texts(rows(cards)).filter { it[0].isDigit() })
        val pages = home.findViewById<ViewPager>(R.id.viewPagerMain)
        // Card 1, the albums count, has to move the main pager to page 1 and the Music fragment's
        // own pager to page 1.
        cards.row(1).performClick()
        rig.idle()
        assertEquals(1, pages.currentItem)
        val music = home.supportFragmentManager.fragments.single { it is MusicFragment }
        assertEquals(1, music.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
        // Card 3, the videos count, has to move the main pager to page 2.
        cards.row(3).performClick()
        rig.idle()
        assertEquals(2, pages.currentItem)
    }
}
