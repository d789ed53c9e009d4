// Stand-in for NewPipe extractor's StreamingService (not served): reads the stand-in YouTube service whose
// address is the system property youtube.service.url (default http://localhost:8090) through NewPipe's downloader.
package org.schabi.newpipe.extractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StreamingService {
    public static final String URL_PROPERTY = "youtube.service.url";
    public static final String DEFAULT_URL = "http://localhost:8090";
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    private final int serviceId;

    public StreamingService(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getServiceId() {
        return serviceId;
    }

    /** GETs the path (with its query) from the service and parses the JSON answer; any status but 200 fails. */
    public JSONObject fetch(String path) throws IOException {
        Response response = NewPipe.getDownloader()
                .execute(new Request(System.getProperty(URL_PROPERTY, DEFAULT_URL) + path));
        if (response.responseCode() != 200) {
            throw new IOException("HTTP " + response.responseCode() + " " + response.responseMessage() + ": " + path);
        }
        try {
            return new JSONObject(response.responseBody());
        } catch (JSONException e) {
            throw new IOException("Unreadable answer for " + path, e);
        }
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public String getWatchUrl(String videoId) {
        return WATCH_URL + videoId;
    }

    /** The v parameter of a watch URL (www., m. or plain youtube.com). */
    public String getVideoId(String url) {
        int start = url.indexOf("v=") + 2;
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    public List<InfoItem> streamItems(JSONArray videos) throws JSONException {
        List<InfoItem> items = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            items.add(new StreamInfoItem(getWatchUrl(video.getString("id")), video.getString("title"),
                    video.optString("thumbnail"), video.optString("author"), video.optLong("duration")));
        }
        return items;
    }
}
