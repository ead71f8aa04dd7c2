package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.User;

/**
 * Gets the signed-in user, or null and the error.
 */
public interface UserCallback {
    void onComplete(User user, Error error);
}
