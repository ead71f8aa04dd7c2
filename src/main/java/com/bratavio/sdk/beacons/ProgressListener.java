package com.bratavio.sdk.beacons;

/**
 * Interface to capture callbacks related to the progress of an operation.
 *
 * @see SBeacon#readDataLog(ProgressListener, CommandCompletion)
 */
public interface ProgressListener {
    /**
     * Called when progress is made on an operation.
     *
     * @param value The new progress value.
     */
    void onProgress(double value);
}
