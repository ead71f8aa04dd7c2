/*
 * Package-private hook that hands over the UUIDs of discovered characteristics as one list.
 */
package com.bratavio.sdk.cloud;

import android.os.ParcelUuid;

import java.util.List;

@SuppressWarnings("WeakerAccess")
interface DiscoverCharacteristicCallback {
    void onCharacteristicDiscovery(List<ParcelUuid> characteristics);
}
