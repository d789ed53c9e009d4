/*
 * Stateless RxJava BiConsumer shared through INSTANCE, for subscriptions that need a page callback
 * yet do nothing with the page or an error.
 */
package app.search.callback;

import io.reactivex.functions.BiConsumer;

public final class InfoItemsPageEmptyConsumer implements BiConsumer {

    public static final InfoItemsPageEmptyConsumer INSTANCE = new InfoItemsPageEmptyConsumer();

    private InfoItemsPageEmptyConsumer() {
    }

    @Override // io.reactivex.functions.BiConsumer
    public final void accept(Object page, Object error) {
        // Result and error are ignored.
    }
}
