/*
 * Provides a shared Comparator that sorts VideoItem objects by delegating every comparison to
 * ListVideoFragment.compareVideoItemsR. The extra methods forward to Comparator's defaults so
 * reversed or chained orderings can be built from this instance.
 */
package list.video.sort;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.list.ListVideoFragment;

import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import java.util.Comparator;

public final class VideoItemComparatorR implements Comparator {
    /**
     * Initialised once by the static block; holding no fields, the instance can be passed to any
     * number of sorts.
     */
    public static final VideoItemComparatorR INSTANCE;
    
    static {
        INSTANCE = new VideoItemComparatorR();
    }

    /**
     * Private constructor keeps INSTANCE as the single object.
     */
    private VideoItemComparatorR() {}
    
    @Override
    public final int compare(final Object o, final Object o2) {
        // The raw Object arguments are cast to VideoItem, so a non-VideoItem element raises
        // ClassCastException before compareVideoItemsR runs; its int result is returned unchanged.
        return ListVideoFragment.compareVideoItemsR((VideoItem)o, (VideoItem)o2);
    }

    @Override
    public Comparator reversed() {
        // Reversal and chaining use Comparator's default methods, each wrapping this instance.
        return Comparator.super.reversed();
    }

    public Comparator thenComparing(Function function) {
        return Comparator.super.thenComparing(function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator.super.thenComparing(function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator.super.thenComparing(comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator.super.thenComparingDouble(function);
    }

    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator.super.thenComparingInt(function);
    }

    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator.super.thenComparingLong(function);
    }
}
