/*
 * Drives RequestSuggestionUtils against the local server, with the test itself as the
 * SugestionsInterface so each callback records into a field. A prefix produces suggestions
 * asynchronously, while empty text clears at once.
 */
package com.lanbefen.musicvideoplayer.netutils;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RequestSuggestionUtilsTest extends StandInServiceBase
        implements RequestSuggestionUtils.SugestionsInterface {
    private ArrayList<String> suggestions;
    private boolean shown;
    private boolean cleared;

    @Test
    public void prefixGivesSuggestions() throws Exception {
        new RequestSuggestionUtils(RuntimeEnvironment.getApplication(), this).fetchSuggestions("ja");
        // showSuggestions arrives from background work, hence waitFor rather than an immediate
        // check.
        waitFor(() -> shown);
        assertEquals(List.of("smooth jazz evening", "lofi jazz mix"), suggestions);
    }

    @Test
    public void emptyTextClearsWithoutAsking() {
        new RequestSuggestionUtils(RuntimeEnvironment.getApplication(), this).fetchSuggestions("");
        // No wait is needed: cleared is already true when fetchSuggestions returns, and
        // showSuggestions was never called.
        assertTrue(cleared);
        assertNull(suggestions);
    }

    @Override
    public void showSuggestions(ArrayList<String> arrayList) {
        suggestions = arrayList;
        shown = true;
    }

    @Override
    public void onSearchCleared() {
        cleared = true;
    }

    @Override
    public void onSearchPaused() {
    }

    @Override
    public void onSearchResumed() {
    }
}
