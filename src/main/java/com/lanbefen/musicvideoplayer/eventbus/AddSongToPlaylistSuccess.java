/*
 * An immutable event that carries whether a song was added to a playlist, with value equality on
 * that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class AddSongToPlaylistSuccess {
    public final boolean isAdded;

    public AddSongToPlaylistSuccess(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddSongToPlaylistSuccess)) {
            return false;
        }
        // Two events are equal exactly when their flags match.
        return this.isAdded == ((AddSongToPlaylistSuccess) obj).isAdded;
    }

    public int hashCode() {
        // Yields 1 for true and 0 for false, so equal events share a hash code.
        boolean value = this.isAdded;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("AddSongToPlaylistSuccess(isAdded="), this.isAdded, ')');
    }
}
