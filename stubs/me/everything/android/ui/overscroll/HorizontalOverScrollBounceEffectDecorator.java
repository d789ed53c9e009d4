// Stand-in for overscroll-decor's HorizontalOverScrollBounceEffectDecorator (me.everything, not served): no bounce, the pager scrolls as it would without it.
package me.everything.android.ui.overscroll;

import me.everything.android.ui.overscroll.adapters.ViewPagerOverScrollDecorAdapter;

public class HorizontalOverScrollBounceEffectDecorator {
    /**
     * Attaches no touch listener to the pager, unlike the library's decorator.
     */
    public HorizontalOverScrollBounceEffectDecorator(ViewPagerOverScrollDecorAdapter viewAdapter) {
    }
}
