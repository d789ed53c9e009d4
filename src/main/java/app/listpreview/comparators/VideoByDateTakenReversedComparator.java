/*
 * Raw Comparator over VideoItem elements; its only work is casting both arguments and returning
 * ActivityListPreview.compareVideoByDateTakenReversed for them unchanged.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoByDateTakenReversedComparator implements Comparator {
    /**
     * Only instance; the private constructor blocks others and no state is kept between
     * comparisons.
     */
    public static final VideoByDateTakenReversedComparator INSTANCE = new VideoByDateTakenReversedComparator();


    private VideoByDateTakenReversedComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // The cast throws ClassCastException if the collection holds other types.
        return ActivityListPreview.compareVideoByDateTakenReversed((VideoItem) param1, (VideoItem) param2);
    }
}
