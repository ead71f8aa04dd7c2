// Stand-in for the Crashlytics crash-reporting library (not served by any registry): it sends
// nothing anywhere and writes each reported exception to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
