// Stand-in for the desugaring library's copy of java.util.function.Function (not served).
package j$.util.function;

public interface Function<T, R> {
    R apply(T t);
}
