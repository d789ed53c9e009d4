/*
 * Shared IntUnaryOperator that ignores its operand and yields 10; applyAsInt(-3) and
 * applyAsInt(500) both return 10.
 */
package torronia;

import java.util.function.IntUnaryOperator;

public final class ConstantTenOperator implements IntUnaryOperator {
    public static final ConstantTenOperator INSTANCE;
    
    static {
        INSTANCE = new ConstantTenOperator();
    }

    private ConstantTenOperator() {}
    
    @Override
    public final int applyAsInt(final int n) {
        return 10;
    }
}
