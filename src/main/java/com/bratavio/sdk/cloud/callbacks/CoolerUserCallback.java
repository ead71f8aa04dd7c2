package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.domain.CoolerUser;

/**
 * Gets the registered cooler user, or null and the error.
 */
public interface CoolerUserCallback {
    void onComplete(CoolerUser user, Error error);
}
