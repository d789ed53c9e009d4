package app.addmusic.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist;

import java.util.Comparator;

/**
 * Delegates to ActivityAddSongToPlaylist.compareByTitleAsc; it is stateless, so one INSTANCE
 * serves every sort.
 */
public final class MusicItemWeightComparator implements Comparator {

    public static final MusicItemWeightComparator INSTANCE = new MusicItemWeightComparator();

    private MusicItemWeightComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Throws ClassCastException unless both arguments are MusicItem.
        return ActivityAddSongToPlaylist.compareByTitleAsc((MusicItem) obj, (MusicItem) obj2);
    }
}
