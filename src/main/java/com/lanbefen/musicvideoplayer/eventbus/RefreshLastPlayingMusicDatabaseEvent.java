/*
 * A mutable event that carries a refresh flag for the last-playing music data; equality and
 * hashing depend only on that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class RefreshLastPlayingMusicDatabaseEvent {
    public boolean isRefresh;

    public RefreshLastPlayingMusicDatabaseEvent(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RefreshLastPlayingMusicDatabaseEvent)) {
            return false;
        }
        // Two events match exactly when their isRefresh fields are the same.
        return this.isRefresh == ((RefreshLastPlayingMusicDatabaseEvent) other).isRefresh;
    }

    public int hashCode() {
        // Returns 1 for true and 0 for false, so events that are equal under equals also share a
        // hash code.
        boolean isRefresh = this.isRefresh;
        if (isRefresh) {
            return 1;
        }
        return isRefresh ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("RefreshLastPlayingMusicDatabaseEvent(isRefresh="), this.isRefresh, ')');
    }
}
