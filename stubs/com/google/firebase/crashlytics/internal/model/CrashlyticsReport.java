// Stand-in for firebase-crashlytics' report model (not served): a report's custom attribute.
package com.google.firebase.crashlytics.internal.model;

public abstract class CrashlyticsReport {
    public abstract static class CustomAttribute {
        public abstract String getKey();

        public abstract String getValue();
    }
}
