/*
 * Maps the one-byte power source a beacon reports to a constant and parcels it as that same byte,
 * so any byte not in the list reads back as UNKNOWN.
 */
package com.bratavio.sdk.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The power source a beacon reports on connect, as one byte (the "batteryType" value that
 * BeaconService hands to ConfigurableBeacon).
 */
public enum BatteryType implements Parcelable {
    UNKNOWN((byte) 0x00),
    AC((byte) 0x01),
    USB((byte) 0x02),
    CR2032((byte) 0x03),
    CR2477((byte) 0x04),
    CR2016((byte) 0x05);

    private final byte mValue;

    BatteryType(byte value) {
        mValue = value;
    }

    public byte getValue() {
        return mValue;
    }

    /**
     * An unlisted byte gives UNKNOWN.
     */
    public static BatteryType getBatteryType(byte value) {
        // A linear search over the six constants; their bytes are all distinct, so at most one can
        // match, and 0x00 and every unlisted byte give UNKNOWN.
        for (BatteryType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the byte is parcelled, and createFromParcel looks it up again rather than using the
        // ordinal, so reordering the constants keeps old parcels readable.
        dest.writeByte(mValue);
    }

    public static final Creator<BatteryType> CREATOR = new Creator<BatteryType>() {
        @Override
        public BatteryType createFromParcel(Parcel source) {
            return getBatteryType(source.readByte());
        }

        @Override
        public BatteryType[] newArray(int size) {
            return new BatteryType[size];
        }
    };
}
