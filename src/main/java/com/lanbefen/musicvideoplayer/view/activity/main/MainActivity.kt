/*
 * Builds the four-tab pager, opens search from the search button, and reacts to EventBus events
 * that switch tabs or redraw the theme. When services bind, the attach methods hand each service
 * its bottom player bar and ask it to refresh. updateBottomPlayer shows the YouTube bar only while
 * that player runs in the background.
 */
package com.lanbefen.musicvideoplayer.view.activity.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.eventbus.OpenTabLibraryRecordEvent
import com.lanbefen.musicvideoplayer.eventbus.UpdateBackgroundEvent
import com.lanbefen.musicvideoplayer.view.activity.search.ActivitySearch
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.feature.FeatureFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.MusicFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.user.SettingsFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.VideoManagerFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main screen: tabs Home, Music, Video and Settings, the search entry and the bottom player
 * bars.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applyThemeOverlay(findViewById<ImageView>(R.id.imgTheme), findViewById(R.id.blackTspView))
        // Page order fixes the indices used by onOpenTab: Home 0, Music 1, Video 2, Settings 3.
        val pagerAdapter = ViewPagerAdapter(supportFragmentManager).apply {
            addFragment(FeatureFragment(), getString(R.string.txt_home))
            addFragment(MusicFragment(), getString(R.string.txt_music))
            addFragment(VideoManagerFragment(), getString(R.string.txt_title_video))
            addFragment(SettingsFragment(), getString(R.string.txt_setting))
        }
        val viewPager = findViewById<ViewPager>(R.id.viewPagerMain)
        viewPager.adapter = pagerAdapter
        // With four pages the limit is 3, so every page stays created while switching tabs instead
        // of being rebuilt.
        viewPager.offscreenPageLimit = pagerAdapter.count - 1
        findViewById<TabLayout>(R.id.tabLayoutMain).setupWithViewPager(viewPager)
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            startActivity(Intent(this, ActivitySearch::class.java))
        }
    }

    /**
     * A library card on Home: songs, albums and artists (0-2) are in the Music tab, videos (3) in
     * the Video tab; those tabs move their own pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenTab(event: OpenTabLibraryRecordEvent) {
        // For example, tab 3 selects index 2, Video; tab 0, 1, 2 or any other value selects index
        // 1, Music.
        findViewById<ViewPager>(R.id.viewPagerMain).currentItem = if (event.tab == 3) 2 else 1
    }

    /** A new theme or background image was chosen. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onBackgroundChanged(event: UpdateBackgroundEvent) {
        // Being sticky, the latest such event is also delivered when this subscriber registers, so
        // a change made while it was not registered is applied then.
        applyThemeOverlay(findViewById(R.id.imgTheme), findViewById(R.id.blackTspView))
    }

    override fun attachMusicService() {
        // Hands the music bar to the service, then asks it to show the current state.
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    override fun updateBottomPlayer() {
        // The YouTube bar is initialized before use; with no bound service, isInBackground == true
        // is false and the bar is hidden.
        initYoutubeBottomPlayer()
        if (youtubeService?.isInBackground == true) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.let { youtubeService?.setBottomPlayerView(it) }
            // The bar's video frame receives the YouTube player view so playback shows in the bar.
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
        } else {
            youtubeBottomPlayer?.visibility = View.GONE
        }
    }

    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}
    override fun onYoutubeServiceDisconnected() {}
}
