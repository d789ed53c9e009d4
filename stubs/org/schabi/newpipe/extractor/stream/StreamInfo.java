// Stand-in for NewPipe extractor's StreamInfo (not served): a video's page, loaded from the stand-in service's
// /stream?id= answer, with its audio streams and related videos.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Info;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamInfo extends Info {
    private final long duration;
    private final String thumbnailUrl;
    private final String uploaderName;
    private final List<AudioStream> audioStreams;
    private final List<InfoItem> relatedItems;

    public StreamInfo(int serviceId, String id, String url, String name, long duration, String thumbnailUrl,
                      String uploaderName, List<AudioStream> audioStreams, List<InfoItem> relatedItems) {
        super(serviceId, id, url, name);
        this.duration = duration;
        this.thumbnailUrl = thumbnailUrl;
        this.uploaderName = uploaderName;
        this.audioStreams = audioStreams;
        this.relatedItems = relatedItems;
    }

    /**
     * The library also throws ExtractionException, but here every failure, an unreadable answer
     * included, comes out as IOException; the id comes from getVideoId, not from a link handler.
     */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        String id = service.getVideoId(url);
        JSONObject json = service.fetch("/stream?id=" + StreamingService.encode(id));
        try {
            List<AudioStream> audioStreams = new ArrayList<>();
            JSONArray audio = json.getJSONArray("audioStreams");
            for (int i = 0; i < audio.length(); i++) {
                audioStreams.add(new AudioStream(audio.getJSONObject(i).getString("url")));
            }
            return new StreamInfo(service.getServiceId(), id, service.getWatchUrl(id), json.getString("title"),
                    json.optLong("duration"), json.optString("thumbnail"), json.optString("author"), audioStreams,
                    service.streamItems(json.getJSONArray("related")));
        } catch (JSONException e) {
            throw new IOException("Unreadable stream " + id, e);
        }
    }

    /** In seconds. */
    public long getDuration() {
        return duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
