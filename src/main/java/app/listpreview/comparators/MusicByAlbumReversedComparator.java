/*
 * Raw Comparator that casts its two arguments to MusicItem and delegates to
 * ActivityListPreview.compareMusicByAlbumReversed, returning that method's sign as the ordering.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class MusicByAlbumReversedComparator implements Comparator {
    /**
     * Only instance; the private constructor blocks others and the object keeps no state.
     */
    public static final MusicByAlbumReversedComparator INSTANCE = new MusicByAlbumReversedComparator();


    private MusicByAlbumReversedComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // The cast throws ClassCastException for any element that is not a MusicItem.
        return ActivityListPreview.compareMusicByAlbumReversed((MusicItem) param1, (MusicItem) param2);
    }
}
