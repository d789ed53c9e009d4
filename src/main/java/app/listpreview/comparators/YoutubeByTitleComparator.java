/*
 * Raw Comparator that casts both arguments to YoutubeItem and returns
 * ActivityListPreview.compareYoutubeByTitle's value, so that method owns the ordering.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.YoutubeItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class YoutubeByTitleComparator implements Comparator {
    /**
     * Only instance; the private constructor prevents others and no state is held.
     */
    public static final YoutubeByTitleComparator INSTANCE = new YoutubeByTitleComparator();


    private YoutubeByTitleComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Elements that are not YoutubeItem throw ClassCastException here.
        return ActivityListPreview.compareYoutubeByTitle((YoutubeItem) param1, (YoutubeItem) param2);
    }
}
