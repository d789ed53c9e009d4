/*
 * Raw Comparator over MusicItem elements that delegates every comparison to
 * ActivityListPreview.compareMusicByTrackReversed, passing the two arguments in their original
 * order.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class MusicByTrackReversedComparator implements Comparator {
    /**
     * The only instance, reusable because the class keeps no state.
     */
    public static final MusicByTrackReversedComparator INSTANCE = new MusicByTrackReversedComparator();


    private MusicByTrackReversedComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // An element of another type throws ClassCastException before delegation.
        return ActivityListPreview.compareMusicByTrackReversed((MusicItem) param1, (MusicItem) param2);
    }
}
