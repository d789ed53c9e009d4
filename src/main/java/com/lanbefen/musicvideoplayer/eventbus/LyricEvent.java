/*
 * A mutable event that holds whether a lyric is to be saved, and is compared by that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class LyricEvent {
    public boolean isSaveLyric;

    public LyricEvent(boolean isSaveLyric) {
        this.isSaveLyric = isSaveLyric;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LyricEvent)) {
            return false;
        }
        // Equality rests on the single isSaveLyric field.
        return this.isSaveLyric == ((LyricEvent) obj).isSaveLyric;
    }

    public int hashCode() {
        // Hashes to 1 for true and 0 for false, so equal events hash alike.
        boolean value = this.isSaveLyric;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("LyricEvent(isSaveLyric="), this.isSaveLyric, ')');
    }
}
