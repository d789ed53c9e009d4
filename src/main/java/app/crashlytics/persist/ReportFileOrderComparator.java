/*
 * Comparator for report files that casts both arguments to File and returns whatever
 * CrashlyticsReportPersistence.e gives. It keeps no state, so the shared INSTANCE can be reused.
 */
package app.crashlytics.persist;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.util.Comparator;

public final class ReportFileOrderComparator implements Comparator {

    public static final ReportFileOrderComparator INSTANCE = new ReportFileOrderComparator();

    private ReportFileOrderComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // An argument that is not a File throws ClassCastException here.
        return CrashlyticsReportPersistence.e((File) obj, (File) obj2);
    }
}
