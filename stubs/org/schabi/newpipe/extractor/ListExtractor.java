// Stand-in for NewPipe extractor's ListExtractor (not served): only its page of items is used.
package org.schabi.newpipe.extractor;

import java.util.List;

public final class ListExtractor {
    private ListExtractor() {
    }

    /**
     * Without the library's hasNextPage; test getNextPage for null instead.
     */
    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        /** Null on the last page. */
        public Page getNextPage() {
            return nextPage;
        }
    }
}
