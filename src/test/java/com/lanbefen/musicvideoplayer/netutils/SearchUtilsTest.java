/*
 * Exercises SearchUtils paging: search reports its first page through onSearchSuccess, and
 * loadMore with the returned Page reports the next through onMoreResults. The test implements both
 * callback interfaces, and both success callbacks write the same results and page fields, so
 * before each step results is cleared and then awaited again.
 */
package com.lanbefen.musicvideoplayer.netutils;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.lanbefen.musicvideoplayer.models.OnlineAudioExtractItem;
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.OnLoadMoreCallback;
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.OnSearchSuccessful;
import com.lanbefen.musicvideoplayer.netutils.newpipe_search.SearchUtils;
import com.lanbefen.youtubeservice.YoutubeStandInServer;

import org.junit.Test;
import org.schabi.newpipe.extractor.Page;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchUtilsTest extends StandInServiceBase implements OnSearchSuccessful, OnLoadMoreCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    private ArrayList<OnlineAudioExtractItem> results;
    private Page page;
    private String error;
    private boolean loadMoreFailed;

    @Test
    public void searchGivesMatchesAndASecondPage() throws Exception {
        SearchUtils searchUtils = new SearchUtils(context, this, this);
        // The query is upper case, yet it matches the lofi titles below.
        searchUtils.search(context, "LOFI");
        waitFor(() -> results != null);
        assertEquals(List.of("Lofi Beats to Study", "Lofi Rain Sounds", "Late Night Lofi"), titles());
        OnlineAudioExtractItem first = results.get(0);
        assertEquals("https://www.youtube.com/watch?v=lofi001", first.url);
        // ExtractorHelperUtilsTest sees 215 from getStreamInfo for this same video, so the item's
        // duration is that figure times 1000: 215_000.
        assertEquals(215_000L, first.duration);
        assertEquals("Chill Cafe", first.author);
        // Only the suffix is checked, since the host part depends on the port picked when the
        // server starts.
        assertTrue(first.thumbnailUrl.endsWith("/files/thumb_lofi.png"));
        assertNotNull(page);

        // Clearing results makes the next waitFor wait for the second page instead of passing on
        // the first.
        results = null;
        searchUtils.loadMore(context, "LOFI", page);
        waitFor(() -> results != null);
        assertEquals(List.of("Lofi Jazz Mix"), titles());
        // A null page after the last page marks the end of results.
        assertNull(page);

        // page is null now, and loadMore reports the failure synchronously, as the assertion
        // follows without waiting.
        searchUtils.loadMore(context, "LOFI", page);
        assertTrue(loadMoreFailed);
    }

    @Test
    public void unreachableServiceReportsAnError() throws Exception {
        // Stopping the server first makes the search request fail.
        YoutubeStandInServer.stop();
        new SearchUtils(context, this, this).search(context, "lofi");
        waitFor(() -> error != null);
        assertNull(results);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (OnlineAudioExtractItem item : results) {
            titles.add(item.title);
        }
        return titles;
    }

    @Override
    public void onSearchSuccess(ArrayList<OnlineAudioExtractItem> result, Page page) {
        results = result;
        this.page = page;
    }

    @Override
    public void onSearchError(String message) {
        // String.valueOf turns a null message into "null", so waitFor still sees that an error
        // arrived.
        error = String.valueOf(message);
    }

    @Override
    public void onMoreResults(ArrayList<OnlineAudioExtractItem> result, Page page) {
        results = result;
        this.page = page;
    }

    @Override
    public void onLoadMoreError() {
        loadMoreFailed = true;
    }
}
