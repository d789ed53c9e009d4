/*
 * Builds the ringtone screen from a toolbar, a banner ad, a theme overlay and a ViewPager with two
 * fragment tabs linked to a TabLayout, and wires the music, video and YouTube bottom players that
 * BaseActivity's services drive. onCreate builds the pager once. Each page selection posts a
 * sticky ChangeTabRingtoneEvent(true), so subscribers learn of the tab switch even if they
 * register later. Every view lookup goes through findCachedView, which keeps each view it finds in
 * viewCache by id.
 */
package com.lanbefen.musicvideoplayer.view.activity.ringtone_maker

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.eventbus.ChangeTabRingtoneEvent
import com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.child.FragmentNewRingtone
import com.lanbefen.musicvideoplayer.view.activity.ringtone_maker.child.FragmentRingtoneManager
import org.greenrobot.eventbus.EventBus

class ActivityRingtoneMaker : BaseActivity() {

    private var pagerAdapter: ViewPagerAdapter? = null
    /**
     * Maps layout ids to views already found; an id whose lookup returns null is not stored, so it
     * is searched again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    override fun onMusicServiceDisconnected() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ringtone_maker_activity)
        applyThemeOverlay(findCachedView(R.id.imgTheme) as ImageView,findCachedView(R.id.blackTspView) as View)

        loadBannerAd(findCachedView(R.id.ad_view_container) as FrameLayout)

        // The order of the addFragment calls fixes the tab positions: position 0 is the
        // new-ringtone cutter and position 1 is the previous-ringtones list. TabLayout takes its
        // titles from these strings.
        pagerAdapter = ViewPagerAdapter(supportFragmentManager).apply {
            addFragment(FragmentNewRingtone(), getString(R.string.txt_cut_new_ringtone))
            addFragment(FragmentRingtoneManager(), getString(R.string.txt_previous_ringtones))
        }
        (findCachedView(R.id.viewPagerRingtoneCutter) as ViewPager).adapter = pagerAdapter

        (findCachedView(R.id.tabLayout) as TabLayout).setupWithViewPager(findCachedView(R.id.viewPagerRingtoneCutter) as ViewPager?)
        (findCachedView(R.id.viewPagerRingtoneCutter) as ViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Fires for any newly selected position. Sticky posting makes EventBus keep the latest
            // event for subscribers that register afterwards.
            override fun onPageSelected(position: Int) {
                EventBus.getDefault().postSticky(ChangeTabRingtoneEvent(true))
            }
        })

        (findCachedView(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
            run {
                onBackPressed()
            }
        }

    }

    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    override fun onVideoServiceDisconnected() {

    }

    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    override fun onYoutubeServiceDisconnected() {

    }

    override fun updateBottomPlayer() {

        initYoutubeBottomPlayer()
        val service = youtubeService

        // The YouTube bottom player is shown only when the service exists and reports
        // isInBackground; it is hidden otherwise, including when youtubeService is null.
        if(service != null && service.isInBackground) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.apply {
                youtubeService?.setBottomPlayerView(this)
            }
            youtubeBottomPlayer?.frameVideo?.apply {
                attachYoutubePlayerView(this)
            }
        } else {
            youtubeBottomPlayer?.visibility = View.GONE
        }
    }
    /**
     * The first call for an id runs findViewById and stores a non-null result. Later calls return
     * the stored view without searching the hierarchy again.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
