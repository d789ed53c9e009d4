/*
 * Comparator for CrashlyticsReport.CustomAttribute values that returns the result of
 * SessionReportingCoordinator.c for the two attributes. It keeps no state, and the private
 * constructor leaves INSTANCE as its only object.
 */
package app.crashlytics.report;

import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.util.Comparator;

public final class CustomAttributeComparator implements Comparator {

    public static final CustomAttributeComparator INSTANCE = new CustomAttributeComparator();

    private CustomAttributeComparator() {
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // An argument of any other type throws ClassCastException here.
        return SessionReportingCoordinator.c((CrashlyticsReport.CustomAttribute) obj, (CrashlyticsReport.CustomAttribute) obj2);
    }
}
