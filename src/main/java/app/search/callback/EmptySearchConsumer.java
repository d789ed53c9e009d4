/*
 * Stateless RxJava BiConsumer shared through INSTANCE, for callers that must supply a callback but
 * act on neither outcome of a search.
 */
package app.search.callback;

import io.reactivex.functions.BiConsumer;

public final class EmptySearchConsumer implements BiConsumer {

    public static final EmptySearchConsumer INSTANCE = new EmptySearchConsumer();

    private EmptySearchConsumer() {
    }

    @Override // io.reactivex.functions.BiConsumer
    public final void accept(Object searchInfo, Object error) {
        // Result and error are ignored.
    }
}
