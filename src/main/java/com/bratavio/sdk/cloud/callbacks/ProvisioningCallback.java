package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Error;

/**
 * Follows a provisioning session: status and description texts while it runs, then either the
 * provisioned device or the error.
 */
public interface ProvisioningCallback {
    void onSuccess(Device device);

    void onError(Error error);

    void onStatusChange(String status);

    void onDescriptionChange(String description);
}
