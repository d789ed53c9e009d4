/*
 * An immutable event that carries whether a song was added to the loved list, with value equality
 * on that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class LoveSongEvent {
    public final boolean isAddLoveSong;

    public LoveSongEvent(boolean isAddLoveSong) {
        this.isAddLoveSong = isAddLoveSong;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoveSongEvent)) {
            return false;
        }
        // Two events match exactly when their isAddLoveSong values agree.
        return this.isAddLoveSong == ((LoveSongEvent) obj).isAddLoveSong;
    }

    public int hashCode() {
        // A true flag hashes to 1 and a false flag to 0.
        boolean value = this.isAddLoveSong;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("LoveSongEvent(isAddLoveSong="), this.isAddLoveSong, ')');
    }
}
