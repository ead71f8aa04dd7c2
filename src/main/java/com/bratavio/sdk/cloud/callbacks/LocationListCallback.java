package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.Location;

import java.util.List;

/**
 * Gets the project's locations, or null and the error.
 */
public interface LocationListCallback {
    void onComplete(List<Location> locations, Error error);
}
