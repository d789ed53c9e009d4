// Stand-in for NewPipe extractor's SearchInfo (not served): the first page of a search on the stand-in service
// (/search?q=), and further pages (/search?q=&page=) by the token each page gives.
package org.schabi.newpipe.extractor.search;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;

import java.io.IOException;
import java.util.List;

public class SearchInfo {
    private final InfoItemsPage<InfoItem> firstPage;

    private SearchInfo(InfoItemsPage<InfoItem> firstPage) {
        this.firstPage = firstPage;
    }

    /**
     * The library takes a SearchQueryHandler rather than a query string, both here and in
     * getMoreItems.
     */
    public static SearchInfo getInfo(StreamingService service, String query) throws IOException {
        return new SearchInfo(fetchPage(service, "/search?q=" + StreamingService.encode(query)));
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, String query, Page page)
            throws IOException {
        return fetchPage(service, "/search?q=" + StreamingService.encode(query) + "&page="
                + StreamingService.encode(page.getId()));
    }

    private static InfoItemsPage<InfoItem> fetchPage(StreamingService service, String path) throws IOException {
        JSONObject json = service.fetch(path);
        try {
            String next = json.optString("nextPage");
            return new InfoItemsPage<>(service.streamItems(json.getJSONArray("items")),
                    next.isEmpty() ? null : new Page(next));
        } catch (JSONException e) {
            throw new IOException("Unreadable search page " + path, e);
        }
    }

    public List<InfoItem> getRelatedItems() {
        return firstPage.getItems();
    }

    /** Null when the first page holds every result. */
    public Page getNextPage() {
        return firstPage.getNextPage();
    }
}
