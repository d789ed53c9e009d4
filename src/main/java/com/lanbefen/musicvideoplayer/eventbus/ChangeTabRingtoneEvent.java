/*
 * An immutable event whose single isChange flag decides equality and hashing.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class ChangeTabRingtoneEvent {
    public final boolean isChange;

    public ChangeTabRingtoneEvent(boolean isChange) {
        this.isChange = isChange;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChangeTabRingtoneEvent)) {
            return false;
        }
        // The flag is the only field, so equal flags mean equal events.
        return this.isChange == ((ChangeTabRingtoneEvent) obj).isChange;
    }

    public int hashCode() {
        // Gives 1 for true and 0 for false, so events that compare equal also hash alike.
        boolean value = this.isChange;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("ChangeTabRingtoneEvent(isChange="), this.isChange, ')');
    }
}
