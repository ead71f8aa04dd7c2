package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;

/**
 * Follows a data log read: progress per connection state, then a null error on success.
 */
public interface RemoteConditionMonitoringCallback {
    void onComplete(Error error);

    void onProgress(int connectionState, double percent);
}
