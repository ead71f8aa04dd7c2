package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Error;

/**
 * Tells whether an action succeeded, with the error when it did not.
 */
public interface Callback {
    void onComplete(boolean success, Error error);
}
