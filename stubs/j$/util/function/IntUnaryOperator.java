// Stand-in for the desugaring library's copy of java.util.function.IntUnaryOperator (not served).
package j$.util.function;

public interface IntUnaryOperator {
    int applyAsInt(int operand);
}
