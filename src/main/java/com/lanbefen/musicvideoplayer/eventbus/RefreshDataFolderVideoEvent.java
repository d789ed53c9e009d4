/*
 * An immutable event that carries a refresh flag for the video folder data, with value equality on
 * that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class RefreshDataFolderVideoEvent {
    public final boolean isRefresh;

    public RefreshDataFolderVideoEvent(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RefreshDataFolderVideoEvent)) {
            return false;
        }
        // Two events are equal exactly when their isRefresh values match.
        return this.isRefresh == ((RefreshDataFolderVideoEvent) obj).isRefresh;
    }

    public int hashCode() {
        // Gives 1 for true and 0 for false, consistent with equals on the one flag.
        boolean value = this.isRefresh;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("RefreshDataFolderVideoEvent(isRefresh="), this.isRefresh, ')');
    }
}
