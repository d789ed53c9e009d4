package com.lanbefen.musicvideoplayer.netutils;

/**
 * Answers of the online lyric lookup (FindLyricsUtils), on the main thread. The names are as the
 * viewer uses them: onLyricFound() is the empty answer (the viewer offers the search page),
 * onLyricNotFound(text) carries the lyric text that was found.
 */
public interface OnFindLyricSuccessful {
    void onLyricFound();

    void onLyricNotFound(String lyricText);

    /** The request failed (no server, HTTP error): handled as an empty answer. */
    default void onFindLyricFailed() {
        onLyricFound();
    }
}
