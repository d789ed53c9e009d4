/*
 * Keeps one shared least-recently-used cache, at most 60 entries since each counts as one, from
 * string keys to holders of an extractor Info.
 */
package com.lanbefen.musicvideoplayer.baseapp.pipeutils;

import android.util.LruCache;

import org.schabi.newpipe.extractor.Info;

public class InfoCache {
    public static final InfoCache INSTANCE = new InfoCache();
    public static final LruCache<String, CacheData> cache = new LruCache<>(60);

    public static final class CacheData {
        public Info info;
    }
}
