// Stand-in for the desugaring library's companion of java.util.Comparator's default methods
// (not served): each builds the composed comparator the default method would.
package j$.util;

import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Collections;
import java.util.Comparator;

public final class Comparator$_CC {
    private Comparator$_CC() {
    }

    public static Comparator $default$reversed(Comparator comparator) {
        return Collections.reverseOrder(comparator);
    }

    @SuppressWarnings("unchecked")
    public static Comparator $default$thenComparing(Comparator first, Comparator second) {
        return (a, b) -> {
            int result = first.compare(a, b);
            return result != 0 ? result : second.compare(a, b);
        };
    }

    @SuppressWarnings("unchecked")
    public static Comparator $default$thenComparing(Comparator first, Function key) {
        return $default$thenComparing(first, (a, b) -> ((Comparable) key.apply(a)).compareTo(key.apply(b)));
    }

    @SuppressWarnings("unchecked")
    public static Comparator $default$thenComparing(Comparator first, Function key, Comparator keyComparator) {
        return $default$thenComparing(first, (a, b) -> keyComparator.compare(key.apply(a), key.apply(b)));
    }

    public static Comparator $default$thenComparingDouble(Comparator first, ToDoubleFunction key) {
        return $default$thenComparing(first, (a, b) -> Double.compare(key.applyAsDouble(a), key.applyAsDouble(b)));
    }

    public static Comparator $default$thenComparingInt(Comparator first, ToIntFunction key) {
        return $default$thenComparing(first, (a, b) -> Integer.compare(key.applyAsInt(a), key.applyAsInt(b)));
    }

    public static Comparator $default$thenComparingLong(Comparator first, ToLongFunction key) {
        return $default$thenComparing(first, (a, b) -> Long.compare(key.applyAsLong(a), key.applyAsLong(b)));
    }
}
