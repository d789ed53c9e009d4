/*
 * Stateless RxJava BiConsumer shared through INSTANCE, used where a page callback is required but
 * neither the page nor an error matters.
 */
package app.search.callback;

import io.reactivex.functions.BiConsumer;

public final class InfoItemsPageConsumer implements BiConsumer {

    public static final InfoItemsPageConsumer INSTANCE = new InfoItemsPageConsumer();

    private InfoItemsPageConsumer() {
    }

    @Override // io.reactivex.functions.BiConsumer
    public final void accept(Object page, Object error) {
        // Result and error are ignored.
    }
}
