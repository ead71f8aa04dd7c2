/*
 * Maps one-byte device type codes to enum constants, each also carrying a flag that is true only
 * for the BLE2WIFI constants. The static block indexes every constant by its code once, at class
 * load, so fromValue can resolve a code byte to its constant.
 */
package com.bratavio.sdk.beacons.firmware;

import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
    UNKNOWN((byte) 0xFF, false),
    TAG_24MM((byte) 0x01, false),
    TAG_27MM((byte) 0x02, false),
    TAG_AA((byte) 0x03, false),
    TAG_NRF_GPS((byte) 0x10, false),
    TAG_NRF_GPS_V2((byte) 0x11, false),
    TAG_CC_24MM((byte) 0x21, false),
    TAG_CC_27MM((byte) 0x22, false),
    TAG_CC_AA((byte) 0x23, false),
    TAG_CC_WBAND((byte) 0x24, false),
    TAG_LTAG_DUAL((byte) 0x25, false),
    TAG_USB((byte) 0x26, false),
    TAG_USB_NANO((byte) 0x27, false),
    BLE2WIFI_V1((byte) 0x28, true),
    BLE2WIFI_V2((byte) 0x29, true),
    BLE2WIFI_CC_PG2((byte) 0x2A, true),
    BLE2WIFI_V3((byte) 0x2B, true),
    TAG_V2_EFL((byte) 0x2C, false),
    TAG_V2((byte) 0x2D, false),
    TAG_CARD_V2((byte) 0x2E, false),
    TAG_MICRO((byte) 0x2F, false),
    TAG_LONG_RANGE((byte) 0x30, false),
    BLE2WIFI_BATTERY((byte) 0x31, true),
    TAG_CC26_CARD_V3((byte) 0x33, false),
    TAG_CC26_27MM_V2((byte) 0x34, false),
    TAG_V2_EFL_KMX((byte) 0x36, false),
    TAG_CARD_V4((byte) 0x37, false),
    TAG_LTX((byte) 0x39, false),
    TAG_LTX_V2((byte) 0x3e, false);

    /**
     * Keyed by getType(); the codes are all distinct, so every constant, UNKNOWN included, can be
     * reached through fromValue.
     */
    private static final Map<Byte, DeviceType> lookup
            = new HashMap<Byte, DeviceType>();

    static {
        for (DeviceType s : DeviceType.values()) {
            lookup.put(s.getType(), s);
        }
    }

    private byte type;
    private boolean blufi;

    DeviceType(byte type, boolean blufi) {
        this.type = type;
        this.blufi = blufi;
    }

    public byte getType() {
        return type;
    }

    public boolean isBlufi() {
        return blufi;
    }

    /**
     * Returns null, not UNKNOWN, for a code with no constant; only a 0xFF byte maps to UNKNOWN.
     */
    public static DeviceType fromValue(byte value) {
        if (lookup.containsKey(value)) {
            return lookup.get(value);
        }

        return null;
    }

    @Override
    public String toString() {
        // Masking with 0xff turns the signed byte into 0 to 255 first, so TAG_LTX_V2 prints as
        // "3e" and UNKNOWN as "ff" rather than as a negative value.
        return String.format("%02x", type & 0xff);
    }
}
