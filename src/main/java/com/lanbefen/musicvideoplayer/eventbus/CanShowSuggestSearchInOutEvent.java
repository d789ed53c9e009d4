/*
 * A mutable event that holds a show flag and a page number; equality and hashing cover both
 * fields.
 */
package com.lanbefen.musicvideoplayer.eventbus;

import shared.support.text.helper.ToStringHelper;

public final class CanShowSuggestSearchInOutEvent {
    public boolean canShow;
    public int page;

    public CanShowSuggestSearchInOutEvent(boolean canShow, int page) {
        this.canShow = canShow;
        this.page = page;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CanShowSuggestSearchInOutEvent)) {
            return false;
        }
        CanShowSuggestSearchInOutEvent canShowSuggestSearchInOutEvent = (CanShowSuggestSearchInOutEvent) other;
        // Both fields must match, and the flag is compared first.
        if (this.canShow != canShowSuggestSearchInOutEvent.canShow) {
            return false;
        }
        return this.page == canShowSuggestSearchInOutEvent.page;
    }

    public int hashCode() {
        // The flag counts as 1 or 0 and is multiplied by 31 before page is added: true with page 2
        // gives 33, and false with page 2 gives 2.
        return (this.canShow ? 1 : 0) * 31 + this.page;
    }

    public String toString() {
        StringBuilder builder = ToStringHelper.newBuilder("CanShowSuggestSearchInOutEvent(canShow=");
        builder.append(this.canShow);
        builder.append(", page=");
        builder.append(this.page);
        builder.append(')');
        return builder.toString();
    }
}
