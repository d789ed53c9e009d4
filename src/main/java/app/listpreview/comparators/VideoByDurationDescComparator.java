/*
 * Raw Comparator that casts its two arguments to VideoItem and returns
 * ActivityListPreview.compareVideoByDurationDesc's value, leaving all ordering logic to that
 * method.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoByDurationDescComparator implements Comparator {
    /**
     * Stateless singleton, shared by every caller.
     */
    public static final VideoByDurationDescComparator INSTANCE = new VideoByDurationDescComparator();


    private VideoByDurationDescComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Any element that is not a VideoItem raises ClassCastException here.
        return ActivityListPreview.compareVideoByDurationDesc((VideoItem) param1, (VideoItem) param2);
    }
}
