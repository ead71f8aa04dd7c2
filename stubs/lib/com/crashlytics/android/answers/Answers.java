// Stand-in for the Answers analytics library (part of Crashlytics, not served by any registry):
// it sends nothing anywhere and writes each event to the Android log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom " + event);
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "logLogin " + event);
    }
}
