package com.bratavio.sdk.beacons;

/**
 * Called once when a beacon command finishes. The result depends on the command (for example the
 * data log file name, a BlufiConfig or null); status is 0 on success and an error code otherwise.
 */
public interface CommandCompletion {
    void onComplete(Object result, int status);
}
