package script.compare;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

import org.mozilla.javascript.EqualObjectGraphs;

/**
 * Stateless comparator over raw Objects; its ordering and null handling come entirely from
 * EqualObjectGraphs.a.
 */
public final class ObjectGraphComparator implements Comparator {
    public static final ObjectGraphComparator INSTANCE;
    
    static {
        // One shared instance is enough because the class holds no state.
        INSTANCE = new ObjectGraphComparator();
    }

    private ObjectGraphComparator() {}
    
    @Override
    public final int compare(final Object o, final Object o2) {
        // Both arguments are passed through unchanged, with no cast or null check here.
        return EqualObjectGraphs.a(o, o2);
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
