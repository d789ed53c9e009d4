/*
 * Raw Comparator that casts both arguments to MusicItem and returns
 * ActivityListPreview.compareMusicByAlbumAsc unchanged, so the whole ordering is defined in that
 * activity method.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class MusicByAlbumAscComparator implements Comparator {
    /**
     * Stateless shared instance; the private constructor keeps it the only one.
     */
    public static final MusicByAlbumAscComparator INSTANCE = new MusicByAlbumAscComparator();


    private MusicByAlbumAscComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // A non-MusicItem element throws ClassCastException here.
        return ActivityListPreview.compareMusicByAlbumAsc((MusicItem) param1, (MusicItem) param2);
    }
}
