/*
 * Shows the video section as a swipeable pager with three tabs, for all videos, folders and
 * favorites, each backed by its own child fragment. The pages and their adapter are built only on
 * the first onViewCreated of an instance. Every onViewCreated then attaches that same adapter to
 * the new view's pager, tab strip and over-scroll effect. A sticky tab event whose tab value is 3
 * switches the pager back to the first page.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.ViewPagerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseVideoServiceConnectionFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.favorite.FavoriteVideoFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.folder.FolderVideoFragment
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.list.ListVideoFragment
import com.lanbefen.musicvideoplayer.eventbus.OpenTabLibraryRecordEvent
import com.lanbefen.musicvideoplayer.widget.SwipeViewPager
import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.ViewPagerOverScrollDecorAdapter

class VideoManagerFragment : BaseVideoServiceConnectionFragment() {
    lateinit var pagerAdapter: ViewPagerAdapter
    lateinit var folderVideoFragment: FolderVideoFragment
    lateinit var listVideoFragment: ListVideoFragment
    lateinit var fragmentFavorite: FavoriteVideoFragment

    override fun setupViews() {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.base_music_video_fragment, container, false)
    }

    /**
     * Set once the pages are built, so any later onViewCreated on this same instance keeps the
     * existing child fragments and only hands their adapter to the new view's pager and tabs.
     */
    private var pagesCreated = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!pagesCreated) {
            // The pages are owned by childFragmentManager, so they are tied to this fragment
            // rather than to the activity.
            pagerAdapter = ViewPagerAdapter(childFragmentManager)
            folderVideoFragment = FolderVideoFragment()
            listVideoFragment = ListVideoFragment()
            fragmentFavorite = FavoriteVideoFragment()
            // The order of these calls sets the page indexes: 0 is all videos, 1 is folders and 2
            // is favorites. onOpenTabLibraryRecord depends on all videos being index 0.
            pagerAdapter.addFragment(
                listVideoFragment,
                getString(R.string.txt_all_video),
            )
            pagerAdapter.addFragment(
                folderVideoFragment,
                getString(R.string.txt_title_folders)
            )
            pagerAdapter.addFragment(
                fragmentFavorite,
                getString(R.string.txt_title_favorite)
            )
            pagesCreated = true
        }
        requireView().findViewById<SwipeViewPager>(R.id.viewPager).adapter = pagerAdapter
        // Setting the limit to the page count (3) keeps every page alive while the user swipes, so
        // no page is torn down and rebuilt.
        requireView().findViewById<SwipeViewPager>(R.id.viewPager).offscreenPageLimit =
            pagerAdapter.count

        // One tab is created for each adapter page, and its title comes from the string passed to
        // addFragment.
        requireView().findViewById<TabLayout>(R.id.roundedTabLayout)
            .setupWithViewPager(requireView().findViewById<SwipeViewPager>(R.id.viewPager))
        // Building the decorator attaches a bounce over-scroll effect to the pager, shown when the
        // user drags past the first or last page.
        val horizontalOverScroll = HorizontalOverScrollBounceEffectDecorator(
            ViewPagerOverScrollDecorAdapter(requireView().findViewById<SwipeViewPager>(R.id.viewPager))
        )
    }

    override fun onVideoServiceConnected() {}
    override fun onVideoServiceDisconnected() {}

    /**
     * Sticky, so an event posted before this subscriber registered is still delivered, then before
     * the view exists. Runs on the main thread because it touches views.
     */
    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onOpenTabLibraryRecord(item: OpenTabLibraryRecordEvent) {
        // Only tab value 3 is handled, and any other value does nothing. If the view does not
        // exist yet, the safe calls skip the page change without error.
        when (item.tab) {
            3 -> {
                // Passing false jumps straight to the all-videos page without the smooth-scroll
                // animation.
                view?.findViewById<SwipeViewPager>(R.id.viewPager)?.setCurrentItem(0, false)
            }
        }
    }

}
