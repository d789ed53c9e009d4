/*
 * Volley error listener shared through INSTANCE, for requests whose failures need no handling; its
 * private constructor allows no other instance.
 */
package app.net.error;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class IgnoreErrorListener implements Response.ErrorListener {

    public static final IgnoreErrorListener INSTANCE = new IgnoreErrorListener();

    private IgnoreErrorListener() {
    }

    @Override // com.android.volley.Response.ErrorListener
    public final void onErrorResponse(VolleyError volleyError) {
        // Request errors are ignored.
    }
}
