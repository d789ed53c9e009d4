/*
 * Raw Comparator that casts both arguments to VideoItem and returns
 * ActivityListPreview.compareVideoByDateTakenAsc's result unchanged, so that method alone defines
 * the ordering.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoByDateTakenAscComparator implements Comparator {
    /**
     * Shared stateless instance; the private constructor stops others from being created.
     */
    public static final VideoByDateTakenAscComparator INSTANCE = new VideoByDateTakenAscComparator();


    private VideoByDateTakenAscComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Elements that are not VideoItem throw ClassCastException here.
        return ActivityListPreview.compareVideoByDateTakenAsc((VideoItem) param1, (VideoItem) param2);
    }
}
