// Stand-in for NewPipe extractor's StreamInfoItem (not served): a video in a result or related list.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;

    /**
     * The library's constructor instead takes service id, URL, name and stream type.
     */
    public StreamInfoItem(String url, String name, String thumbnailUrl, String uploaderName, long duration) {
        super(url, name, thumbnailUrl);
        this.uploaderName = uploaderName;
        this.duration = duration;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    /** In seconds. */
    public long getDuration() {
        return duration;
    }
}
