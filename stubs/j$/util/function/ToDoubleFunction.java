// Stand-in for the desugaring library's copy of java.util.function.ToDoubleFunction (not served).
package j$.util.function;

public interface ToDoubleFunction<T> {
    double applyAsDouble(T t);
}
