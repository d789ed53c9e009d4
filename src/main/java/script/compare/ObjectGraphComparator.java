/*
 * Provides one shared Comparator over arbitrary objects whose result comes entirely from
 * EqualObjectGraphs.a in the org.mozilla.javascript library. No casts are applied, so every pair
 * of arguments reaches that method unchanged. The remaining methods forward to Comparator's
 * default reversal and chaining, each wrapping this instance.
 */
package script.compare;

import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import java.util.Comparator;

import org.mozilla.javascript.EqualObjectGraphs;

public final class ObjectGraphComparator implements Comparator {
    /**
     * Built once in the static block; the class has no fields, so a single object serves every
     * caller.
     */
    public static final ObjectGraphComparator INSTANCE;
    
    static {
        INSTANCE = new ObjectGraphComparator();
    }

    /**
     * Private, leaving INSTANCE as the only way to get this comparator.
     */
    private ObjectGraphComparator() {}
    
    @Override
    public final int compare(final Object o, final Object o2) {
        // Unlike the VideoItem comparators, nothing is cast here, so how mismatched or null
        // arguments are treated depends only on EqualObjectGraphs.a.
        return EqualObjectGraphs.a(o, o2);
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
