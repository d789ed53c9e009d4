package app.shortcut.sort;

import android.content.pm.ShortcutInfo;

import com.google.android.material.internal.ManufacturerUtils;

import java.util.Comparator;

/**
 * Orders ShortcutInfo values using ManufacturerUtils.O0; it is stateless, so the single INSTANCE
 * is shared.
 */
public final class ShortcutInfoComparator implements Comparator {

    public static final ShortcutInfoComparator INSTANCE = new ShortcutInfoComparator();

    private ShortcutInfoComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Any other argument type throws ClassCastException.
        return ManufacturerUtils.O0((ShortcutInfo) obj, (ShortcutInfo) obj2);
    }
}
