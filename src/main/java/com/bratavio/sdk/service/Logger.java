/*
 * Accepts tagged log calls at four levels and discards them; callers still build their argument
 * strings before each call.
 */
package com.bratavio.sdk.service;

/**
 * Logging is disabled; all methods are no-ops.
 */
@SuppressWarnings("WeakerAccess")
class Logger {


    static void v(String tag, String msg) {
    }

    static void i(String tag, String msg) {
    }

    static void d(String tag, String msg) {
    }

    static void e(String tag, String msg) {
    }

}
