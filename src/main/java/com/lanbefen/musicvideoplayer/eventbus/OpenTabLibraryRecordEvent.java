/*
 * A mutable event that holds a tab index and is compared by that index.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class OpenTabLibraryRecordEvent {
    public int tab;

    public OpenTabLibraryRecordEvent(int tab) {
        this.tab = tab;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OpenTabLibraryRecordEvent)) {
            return false;
        }
        // Events are equal exactly when they name the same tab.
        return this.tab == ((OpenTabLibraryRecordEvent) obj).tab;
    }

    public int hashCode() {
        // The tab value is itself the hash, so tab 3 hashes to 3.
        return this.tab;
    }

    public String toString() {
        StringBuilder builder = ToStringHelper.newBuilder("OpenTabLibraryRecordEvent(tab=");
        builder.append(this.tab);
        builder.append(')');
        return builder.toString();
    }
}
