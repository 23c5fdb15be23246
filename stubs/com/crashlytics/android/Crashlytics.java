// Stand-in for Fabric's com.crashlytics.android.Crashlytics (a crash-reporting service, not rebuilt here): logs non-fatal exceptions.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {}

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Non-fatal exception", throwable);
    }
}
