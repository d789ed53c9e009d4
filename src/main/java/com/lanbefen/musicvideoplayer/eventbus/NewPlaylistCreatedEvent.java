/*
 * A mutable event that carries whether a playlist was newly created; equality and hashing follow
 * that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class NewPlaylistCreatedEvent {
    public boolean isNewPlaylist;

    public NewPlaylistCreatedEvent(boolean isNewPlaylist) {
        this.isNewPlaylist = isNewPlaylist;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewPlaylistCreatedEvent)) {
            return false;
        }
        // Events are equal exactly when their isNewPlaylist values are the same.
        return this.isNewPlaylist == ((NewPlaylistCreatedEvent) other).isNewPlaylist;
    }

    public int hashCode() {
        // A true flag gives 1 and a false flag gives 0, which keeps the hash consistent with
        // equals.
        boolean isNewPlaylist = this.isNewPlaylist;
        if (isNewPlaylist) {
            return 1;
        }
        return isNewPlaylist ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("NewPlaylistCreatedEvent(isNewPlaylist="), this.isNewPlaylist, ')');
    }
}
