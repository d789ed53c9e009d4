/*
 * Raw Comparator for MusicItem lists that adds no logic of its own: both arguments are cast and
 * forwarded, unchanged in order, to ActivityListPreview.compareMusicByArtistReversed.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class MusicByArtistReversedComparator implements Comparator {
    /**
     * Shared instance; the object holds no fields, so one copy suffices.
     */
    public static final MusicByArtistReversedComparator INSTANCE = new MusicByArtistReversedComparator();


    private MusicByArtistReversedComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // A mixed list fails here with ClassCastException.
        return ActivityListPreview.compareMusicByArtistReversed((MusicItem) param1, (MusicItem) param2);
    }
}
