package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.domain.Beacon;

/**
 * Gets the beacon, or null and the error when the request failed.
 */
public interface BeaconCallback {
    void onComplete(Beacon beacon, Error error);
}
