/*
 * Raw Comparator over MusicItem elements; it casts both arguments and passes them in the same
 * order to ActivityListPreview.compareMusicByAlbumDesc, whose result decides the ordering.
 */
package app.listpreview.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

import java.util.Comparator;

public final class MusicByAlbumDescComparator implements Comparator {
    /**
     * Single reusable instance, since the comparator holds no state.
     */
    public static final MusicByAlbumDescComparator INSTANCE = new MusicByAlbumDescComparator();


    private MusicByAlbumDescComparator() {
    }


    @Override
    public final int compare(Object param1, Object param2) {
        // Passing anything other than MusicItem fails with ClassCastException.
        return ActivityListPreview.compareMusicByAlbumDesc((MusicItem) param1, (MusicItem) param2);
    }
}
