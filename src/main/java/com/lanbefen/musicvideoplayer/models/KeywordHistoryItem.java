/*
 * Holds one search-history keyword as a plain public field and nothing else.
 */
package com.lanbefen.musicvideoplayer.models;

public class KeywordHistoryItem {
    public String keyword;

    public KeywordHistoryItem(String keyword) {
        this.keyword = keyword;
    }
}
