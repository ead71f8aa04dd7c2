package com.bratavio.sdk.cloud.callbacks;

import com.bratavio.sdk.cloud.Dashboard;
import com.bratavio.sdk.cloud.Error;

/**
 * Gets the project's dashboard, or null and the error.
 */
public interface DashboardCallback {
    void onComplete(Dashboard dashboard, Error error);
}
