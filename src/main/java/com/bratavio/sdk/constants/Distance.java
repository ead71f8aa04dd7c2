package com.bratavio.sdk.constants;

/**
 * Distance bands estimated from a beacon's RSSI and transmission power. Filter parcels the
 * ordinal, so the order must not change.
 */
public enum Distance {
    UNKNOWN,
    IMMINENT,
    NEAR,
    FAR
}
