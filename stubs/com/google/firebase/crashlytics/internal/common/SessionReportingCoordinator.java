// Stand-in for firebase-crashlytics internals (not served): custom attributes are reported in
// key order.
package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

public final class SessionReportingCoordinator {
    private SessionReportingCoordinator() {
    }

    public static int c(CrashlyticsReport.CustomAttribute first, CrashlyticsReport.CustomAttribute second) {
        return first.getKey().compareTo(second.getKey());
    }
}
