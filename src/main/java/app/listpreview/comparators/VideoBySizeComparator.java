/*
 * Raw Comparator over VideoItem elements that forwards each pair, in order, to
 * ActivityListPreview.compareVideoBySize and returns its result.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class VideoBySizeComparator implements Comparator {
    /**
     * Stateless singleton reused for every sort.
     */
    public static final VideoBySizeComparator INSTANCE = new VideoBySizeComparator();


    private VideoBySizeComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Other element types fail here with ClassCastException.
        return ActivityListPreview.compareVideoBySize((VideoItem) param1, (VideoItem) param2);
    }
}
