package list.video.sort;

import com.lanbefen.musicvideoplayer.models.VideoItem;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.video.list.ListVideoFragment;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * Stateless VideoItem comparator; the raw Comparator type leaves element checks to the casts in
 * compare.
 */
public final class VideoItemComparatorT implements Comparator {
    public static final VideoItemComparatorT INSTANCE;
    
    static {
        // One shared instance is enough because the class holds no state.
        INSTANCE = new VideoItemComparatorT();
    }

    private VideoItemComparatorT() {}
    
    @Override
    public final int compare(final Object o, final Object o2) {
        // Non-VideoItem arguments throw ClassCastException; nulls pass the cast, so null handling
        // rests on compareVideoItemsT.
        return ListVideoFragment.compareVideoItemsT((VideoItem)o, (VideoItem)o2);
    }

    @Override
    public Comparator reversed() {
        // Reversal and chaining use the j$ Comparator defaults, each wrapping this instance.
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator$_CC.$default$thenComparingDouble(this, function);
    }

    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator$_CC.$default$thenComparingInt(this, function);
    }

    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator$_CC.$default$thenComparingLong(this, function);
    }
}
