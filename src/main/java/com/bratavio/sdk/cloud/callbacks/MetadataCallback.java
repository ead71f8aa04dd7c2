package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;
import com.google.gson.JsonObject;

/**
 * Gets a device's metadata object, or null and the error.
 */
public interface MetadataCallback {
    void onComplete(JsonObject metadata, Error error);
}
