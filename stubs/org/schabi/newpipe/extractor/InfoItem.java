// Stand-in for NewPipe extractor's InfoItem (not served): one row of a result list.
package org.schabi.newpipe.extractor;

public abstract class InfoItem {
    /**
     * Only STREAM; the library also has PLAYLIST, CHANNEL and COMMENT.
     */
    public enum InfoType { STREAM }

    private final String url;
    private final String name;
    private final String thumbnailUrl;

    protected InfoItem(String url, String name, String thumbnailUrl) {
        this.url = url;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
