/*
 * A mutable event that carries a close flag and is compared by that flag.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class CloseDialogEvent {
    public boolean isClose;

    public CloseDialogEvent(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloseDialogEvent)) {
            return false;
        }
        // Equality depends only on isClose.
        return this.isClose == ((CloseDialogEvent) obj).isClose;
    }

    public int hashCode() {
        // Returns 1 when isClose is true and 0 when it is false, matching equals.
        boolean value = this.isClose;
        if (value) {
            return 1;
        }
        return value ? 1 : 0;
    }

    public String toString() {
        return ToStringHelper.appendAndBuild(ToStringHelper.newBuilder("CloseDialogEvent(bool="), this.isClose, ')');
    }
}
