/*
 * A mutable event that carries a refresh flag, compared by that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class RefreshDataEvent {
    public boolean isRefresh;

    public RefreshDataEvent(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RefreshDataEvent)) {
            return false;
        }
        // Equality depends only on isRefresh.
        return this.isRefresh == ((RefreshDataEvent) obj).isRefresh;
    }

    public int hashCode() {
        // Returns 1 when isRefresh is true and 0 when it is false, so equal events share a hash.
        boolean isRefresh = this.isRefresh;
        if (isRefresh) {
            return 1;
        }
        return isRefresh ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("RefreshDataEvent(bool="), this.isRefresh, ')');
    }
}
