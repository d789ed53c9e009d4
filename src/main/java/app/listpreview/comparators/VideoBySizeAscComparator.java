/*
 * Raw Comparator that casts both arguments to VideoItem and returns
 * ActivityListPreview.compareVideoBySizeAsc's result unchanged, so ordering is defined there.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoBySizeAscComparator implements Comparator {
    /**
     * Shared instance; the private constructor makes it the only one.
     */
    public static final VideoBySizeAscComparator INSTANCE = new VideoBySizeAscComparator();


    private VideoBySizeAscComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // A non-VideoItem element throws ClassCastException.
        return ActivityListPreview.compareVideoBySizeAsc((VideoItem) param1, (VideoItem) param2);
    }
}
