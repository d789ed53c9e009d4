/*
 * Stateless RxJava BiConsumer shared through INSTANCE, for subscriptions that must pass a page
 * callback but act on neither the page nor an error.
 */
package app.search.callback;

import io.reactivex.functions.BiConsumer;

public final class InfoItemsPageNoopConsumer implements BiConsumer {

    public static final InfoItemsPageNoopConsumer INSTANCE = new InfoItemsPageNoopConsumer();

    private InfoItemsPageNoopConsumer() {
    }

    @Override // io.reactivex.functions.BiConsumer
    public final void accept(Object page, Object error) {
        // Result and error are ignored.
    }
}
