// Stand-in for the desugaring library's copy of java.util.function.ToIntFunction (not served).
package j$.util.function;

public interface ToIntFunction<T> {
    int applyAsInt(T t);
}
