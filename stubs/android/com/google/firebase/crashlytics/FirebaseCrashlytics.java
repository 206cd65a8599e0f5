// Stand-in for the crash reporting service (Firebase Crashlytics), which can't run here: it keeps
// the user id that crash reports would carry and writes it to the log; it sends nothing.
package com.google.firebase.crashlytics;

import timber.log.Timber;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Timber.d("crash reports now carry user %s", userId);
    }
}
