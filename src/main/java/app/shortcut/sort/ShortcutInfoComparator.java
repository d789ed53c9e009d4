package app.shortcut.sort;

import android.content.pm.ShortcutInfo;

import java.util.Comparator;

/**
 * Orders ShortcutInfo values by rank, as the launcher lists them; it is stateless, so the single
 * INSTANCE is shared.
 */
public final class ShortcutInfoComparator implements Comparator {

    public static final ShortcutInfoComparator INSTANCE = new ShortcutInfoComparator();

    private ShortcutInfoComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Any other argument type throws ClassCastException.
        return Integer.compare(((ShortcutInfo) obj).getRank(), ((ShortcutInfo) obj2).getRank());
    }
}
