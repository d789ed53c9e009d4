/*
 * Shared IntUnaryOperator that adds 10 to its operand, so 5 gives 15; overflow wraps, so
 * Integer.MAX_VALUE gives Integer.MIN_VALUE + 9.
 */
package torronia;

import java.util.function.IntUnaryOperator;

public final class IncrementByTenOperator implements IntUnaryOperator {
    public static final IncrementByTenOperator INSTANCE;
    
    static {
        INSTANCE = new IncrementByTenOperator();
    }

    private IncrementByTenOperator() {}
    
    @Override
    public final int applyAsInt(final int n) {
        return n + 10;
    }
}
