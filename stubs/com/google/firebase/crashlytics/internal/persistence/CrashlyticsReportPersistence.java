// Stand-in for firebase-crashlytics internals (not served): the orders of stored report files,
// whose names begin with the session's time.
package com.google.firebase.crashlytics.internal.persistence;

import java.io.File;

public final class CrashlyticsReportPersistence {
    private CrashlyticsReportPersistence() {
    }

    /** Newest report first. */
    public static int g(File first, File second) {
        return second.getName().compareTo(first.getName());
    }

    /** Oldest report first. */
    public static int e(File first, File second) {
        return first.getName().compareTo(second.getName());
    }
}
