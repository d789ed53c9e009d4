/*
 * Turns any Volley request error into a call to onFindLyricFailed on the OnFindLyricSuccessful
 * listener it was built with.
 */
package app.lyrics.callback;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanbefen.musicvideoplayer.netutils.OnFindLyricSuccessful;

public final class LyricErrorListener implements Response.ErrorListener {
    public final OnFindLyricSuccessful listener;

    public LyricErrorListener(OnFindLyricSuccessful listener) {
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // The VolleyError's details are dropped; only the failure itself is reported.
        this.listener.onFindLyricFailed();
    }
}
