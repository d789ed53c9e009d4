/*
 * Orders AlbumItem objects through the static AlbumsFragment.compareForAlbumSort11, wrapped as a
 * stateless comparator singleton in INSTANCE. Every chaining method simply calls Comparator's
 * default implementation.
 */
package album.sort;

import com.lanbefen.musicvideoplayer.models.AlbumItem;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.AlbumsFragment;

import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import java.util.Comparator;

public final class AlbumSortComparator11 implements Comparator {
    /**
     * Carries no fields, so the single instance can be reused across sorts and threads.
     */
    public static final AlbumSortComparator11 INSTANCE = new AlbumSortComparator11();

    private AlbumSortComparator11() {
    }

    @Override
    public final int compare(Object first, Object second) {
        // A non-AlbumItem argument makes the cast throw ClassCastException. Which item sorts first
        // is decided only by the fragment method.
        return AlbumsFragment.compareForAlbumSort11((AlbumItem) first, (AlbumItem) second);
    }

    @Override
    public Comparator reversed() {
        // Same as the default behaviour: the arguments are swapped so the order is reversed.
        return Comparator.super.reversed();
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        // Ties, where compare returns 0, are broken by the supplied comparator. Other pairs keep
        // this comparator's result.
        return Comparator.super.thenComparing(comparator);
    }

    public Comparator thenComparing(Function function) {
        return Comparator.super.thenComparing(function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator.super.thenComparing(function, comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator.super.thenComparingDouble(toDoubleFunction);
    }

    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator.super.thenComparingInt(toIntFunction);
    }

    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator.super.thenComparingLong(toLongFunction);
    }
}
