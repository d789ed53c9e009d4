/*
 * Comparator for report files that casts both arguments to File and returns the result of
 * CrashlyticsReportPersistence.g unchanged. It keeps no state, so the shared INSTANCE can be
 * reused.
 */
package app.crashlytics.persist;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.util.Comparator;

public final class ReportFileComparator implements Comparator {

    public static final ReportFileComparator INSTANCE = new ReportFileComparator();

    private ReportFileComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // An argument that is not a File throws ClassCastException here.
        return CrashlyticsReportPersistence.g((File) obj, (File) obj2);
    }
}
