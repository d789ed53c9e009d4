// Stand-in for the desugaring library's copy of java.util.function.ToLongFunction (not served).
package j$.util.function;

public interface ToLongFunction<T> {
    long applyAsLong(T t);
}
