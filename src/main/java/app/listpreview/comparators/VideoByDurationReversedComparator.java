/*
 * Raw Comparator for VideoItem lists whose whole behavior is delegating to
 * ActivityListPreview.compareVideoByDurationReversed with both arguments cast and kept in their
 * original order.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoByDurationReversedComparator implements Comparator {
    /**
     * The one instance; with no fields, it can be shared freely.
     */
    public static final VideoByDurationReversedComparator INSTANCE = new VideoByDurationReversedComparator();


    private VideoByDurationReversedComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Mixed element types fail at this cast with ClassCastException.
        return ActivityListPreview.compareVideoByDurationReversed((VideoItem) param1, (VideoItem) param2);
    }
}
