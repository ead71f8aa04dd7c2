/*
 * Represents a configurable beacon identified by an 8-byte value taken from its scan data at
 * offset 13. It keeps that identifier through scan updates, equality, hashing and parcelling, on
 * top of everything ConfigurableBeacon provides.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class EddystoneEIDBeacon extends ConfigurableBeacon {

    public static final Parcelable.Creator<EddystoneEIDBeacon> CREATOR = new Parcelable.Creator<EddystoneEIDBeacon>() {
        @Override
        public EddystoneEIDBeacon createFromParcel(Parcel source) {
            return new EddystoneEIDBeacon(source);
        }

        @Override
        public EddystoneEIDBeacon[] newArray(int size) {
            return new EddystoneEIDBeacon[size];
        }
    };
    /**
     * Stays null when the scan data was too short at construction.
     */
    private byte[] mIdentifier;

    public EddystoneEIDBeacon(byte[] scanData, BluetoothDevice device) {
        super(device);
        updateProperties(scanData);
    }

    /**
     * Needs at least 21 bytes (offset 13 plus 8). For example, a 21-byte record copies indices 13
     * to 20. Shorter or null data leaves the previous identifier unchanged.
     */
    @Override
    public void updateProperties(byte[] scanData) {
        if (scanData == null || scanData.length < 13 + 8) {
            return;
        }
        byte[] identifier = new byte[8];
        System.arraycopy(scanData, 13, identifier, 0, 8);
        this.mIdentifier = identifier;
    }

    public byte[] getIdentifier() {
        return mIdentifier;
    }

    /**
     * Two beacons are equal only when the superclass fields match and their identifiers hold the
     * same bytes, with two null identifiers counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EddystoneEIDBeacon)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        EddystoneEIDBeacon that = (EddystoneEIDBeacon) o;

        return Arrays.equals(mIdentifier, that.mIdentifier);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Arrays.hashCode(mIdentifier));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The identifier is written after the superclass fields and read back in that order by the
        // Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeByteArray(this.mIdentifier);
    }

    protected EddystoneEIDBeacon(Parcel in) {
        super(in);
        this.mIdentifier = in.createByteArray();
    }
}
