package com.bratavio.bluzone.Utils;

import android.util.Log;

/**
 * The app's log calls; a null message (for example an exception without one) is logged as "null".
 */
public class Logger {

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
