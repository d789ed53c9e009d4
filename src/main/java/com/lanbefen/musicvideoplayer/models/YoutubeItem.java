/*
 * Plain holder of one YouTube video's ids, url, title, length, thumbnail and artist. Duration and
 * dbId are boxed, so either can be null.
 */
package com.lanbefen.musicvideoplayer.models;

public class YoutubeItem {
    /** Row id in the YouTube tables, null or -1 when not stored. */
    public Integer dbId;
    /**
     * videoId and urlVideo are stored separately; nothing here derives one from the other.
     */
    public String videoId;
    public String urlVideo;
    public String title;
    public Long duration;
    public String urlThumb;
    public String artist;

    public YoutubeItem(Integer dbId, String videoId, String urlVideo, String title, Long duration, String urlThumb,
                       String artist) {
        this.dbId = dbId;
        this.videoId = videoId;
        this.urlVideo = urlVideo;
        this.title = title;
        this.duration = duration;
        this.urlThumb = urlThumb;
        this.artist = artist;
    }
}
