// Stand-in for Rhino's internal object-graph ordering (EqualObjectGraphs.a, not in that form in
// the served jar): orders property ids — null first, then numbers by value, then the rest by text.
package org.mozilla.javascript;

public final class EqualObjectGraphs {
    private EqualObjectGraphs() {
    }

    public static int a(Object first, Object second) {
        if (first == null || second == null) {
            return first == second ? 0 : first == null ? -1 : 1;
        }
        boolean firstNumber = first instanceof Number;
        if (firstNumber != second instanceof Number) {
            return firstNumber ? -1 : 1;
        }
        if (firstNumber) {
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
        }
        return first.toString().compareTo(second.toString());
    }
}
