/*
 * Raw Comparator for VideoItem lists that forwards both casted arguments, in order, to
 * ActivityListPreview.compareVideoByDateTaken and returns its result.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoByDateTakenComparator implements Comparator {
    /**
     * Single instance, safe to reuse because the comparator has no fields.
     */
    public static final VideoByDateTakenComparator INSTANCE = new VideoByDateTakenComparator();


    private VideoByDateTakenComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // A non-VideoItem argument fails with ClassCastException.
        return ActivityListPreview.compareVideoByDateTaken((VideoItem) param1, (VideoItem) param2);
    }
}
