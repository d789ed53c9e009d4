/*
 * Plain holder of one search result's url, title, length, thumbnail and author.
 */
package com.lanbefen.musicvideoplayer.models;

/**
 * One YouTube search result. A null item in a result list is the loading row.
 */
public class OnlineAudioExtractItem {
    public String url;
    public String title;
    /**
     * Milliseconds, as SearchUtils fills it from the extractor's seconds.
     */
    public long duration;
    public String thumbnailUrl;
    public String author;

    public OnlineAudioExtractItem(String url, String title, long duration, String thumbnailUrl, String author) {
        this.url = url;
        this.title = title;
        this.duration = duration;
        this.thumbnailUrl = thumbnailUrl;
        this.author = author;
    }
}
