package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.Location;

/**
 * Gets the location the server returned, or null and the error.
 */
public interface LocationCallback {
    void onComplete(Location location, Error error);
}
