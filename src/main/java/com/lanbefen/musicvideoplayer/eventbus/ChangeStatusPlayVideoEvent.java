/*
 * A mutable event that carries whether a video is playing, and is compared by that flag alone.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class ChangeStatusPlayVideoEvent {
    public boolean isPlaying;

    public ChangeStatusPlayVideoEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChangeStatusPlayVideoEvent)) {
            return false;
        }
        // Events are equal only when both report the same playing state.
        return this.isPlaying == ((ChangeStatusPlayVideoEvent) obj).isPlaying;
    }

    public int hashCode() {
        // Hashes to 1 while playing and to 0 otherwise, which keeps hashing consistent with
        // equals.
        boolean value = this.isPlaying;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("ChangeStatusPlayVideoEvent(isPlaying="), this.isPlaying, ')');
    }
}
