// Stand-in for overscroll-decor's ViewPagerOverScrollDecorAdapter (me.everything, not served): the bounce it feeds is not drawn, so it keeps nothing.
package me.everything.android.ui.overscroll.adapters;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerOverScrollDecorAdapter {
    /**
     * Adds no page-change listener to the pager.
     */
    public ViewPagerOverScrollDecorAdapter(ViewPager viewPager) {
    }
}
