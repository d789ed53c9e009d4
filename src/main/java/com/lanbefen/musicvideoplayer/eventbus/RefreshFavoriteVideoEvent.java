/*
 * An immutable event that FavoriteVideoDatabase posts as a sticky event after storing a new
 * favourite; equality and hashing follow its single flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class RefreshFavoriteVideoEvent {
    public final boolean isRefresh;

    public RefreshFavoriteVideoEvent(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RefreshFavoriteVideoEvent)) {
            return false;
        }
        // Events are equal exactly when their isRefresh values agree.
        return this.isRefresh == ((RefreshFavoriteVideoEvent) other).isRefresh;
    }

    public int hashCode() {
        // A true flag hashes to 1 and a false flag to 0.
        boolean isRefresh = this.isRefresh;
        if (isRefresh) {
            return 1;
        }
        return isRefresh ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("RefreshFavoriteVideoEvent(isRefresh="), this.isRefresh, ')');
    }
}
