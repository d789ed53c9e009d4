/*
 * Raw Comparator that casts both arguments to MusicItem and returns whatever
 * ActivityListPreview.compareMusicByTrackAsc returns for them, so that method owns the ordering.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class MusicByTrackAscComparator implements Comparator {
    /**
     * Stateless singleton; the private constructor prevents further instances.
     */
    public static final MusicByTrackAscComparator INSTANCE = new MusicByTrackAscComparator();


    private MusicByTrackAscComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Non-MusicItem arguments raise ClassCastException at the cast.
        return ActivityListPreview.compareMusicByTrackAsc((MusicItem) param1, (MusicItem) param2);
    }
}
