/*
 * Callback for the online lyric lookup. The default failure handler folds failures into not-found,
 * so an implementer overrides it only to handle failures separately.
 */
package com.lanbefen.musicvideoplayer.netutils;

/**
 * Answers of the online lyric lookup (FindLyricsUtils), on the main thread: onLyricNotFound() is
 * the empty answer (the viewer offers the search page), onLyricFound(text) carries the lyric text.
 */
public interface OnFindLyricSuccessful {
    void onLyricNotFound();

    void onLyricFound(String lyricText);

    /** The request failed (no server, HTTP error): handled as an empty answer. */
    default void onFindLyricFailed() {
        onLyricNotFound();
    }
}
