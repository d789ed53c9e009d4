/*
 * Wraps the static ActivityAddSongToPlaylist.compareByArtistDescAlt in a java.util.Comparator
 * object, so sort calls that need a Comparator can use that ordering. The private constructor
 * makes INSTANCE the only object. Every ordering rule, including ties and null fields, comes from
 * the delegated method.
 */
package app.addmusic.comparators;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist;

import java.util.Comparator;

/**
 * Delegates to ActivityAddSongToPlaylist.compareByArtistDescAlt; it is stateless, so one INSTANCE
 * serves every sort.
 */
public final class MusicByArtistDescAltComparator implements Comparator {

    public static final MusicByArtistDescAltComparator INSTANCE = new MusicByArtistDescAltComparator();

    private MusicByArtistDescAltComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Throws ClassCastException unless both arguments are MusicItem.
        return ActivityAddSongToPlaylist.compareByArtistDescAlt((MusicItem) obj, (MusicItem) obj2);
    }
}
