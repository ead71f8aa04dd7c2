/*
 * Represents a beacon whose telemetry bytes are sliced from scan data starting at offset 13. It
 * keeps the raw scan data and the slice, and includes the slice in equality, hashing and
 * parcelling.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class EddystoneETLMBeacon extends Beacon {

    public static final Parcelable.Creator<EddystoneETLMBeacon> CREATOR = new Parcelable.Creator<EddystoneETLMBeacon>() {
        @Override
        public EddystoneETLMBeacon createFromParcel(Parcel source) {
            return new EddystoneETLMBeacon(source);
        }

        @Override
        public EddystoneETLMBeacon[] newArray(int size) {
            return new EddystoneETLMBeacon[size];
        }
    };
    private byte[] mTLMData;

    public EddystoneETLMBeacon(byte[] scanData, BluetoothDevice device) {
        super(device);
        updateProperties(scanData);
    }

    /**
     * mScanData is replaced even when the new data is null or too short. In that case the previous
     * telemetry slice stays as it was.
     */
    @Override
    public void updateProperties(byte[] scanData) {
        mScanData = scanData;
        if (scanData == null || scanData.length < 13) {
            return;
        }
        // Copies indices 13 to 27, which is 15 bytes. With data shorter than 28 bytes,
        // Arrays.copyOfRange pads the missing tail with zeros; for example, 20 bytes of input
        // yield 7 real bytes and 8 zeros.
        mTLMData = Arrays.copyOfRange(scanData, 13, 28);
    }

    public byte[] getTLMData() {
        return mTLMData;
    }

    public byte[] getScanData() {
        return mScanData;
    }


    /**
     * Two instances are equal only when the superclass fields match and their telemetry slices
     * hold the same bytes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EddystoneETLMBeacon)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        EddystoneETLMBeacon that = (EddystoneETLMBeacon) o;

        return Arrays.equals(getTLMData(), that.getTLMData());

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Arrays.hashCode(getTLMData()));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the telemetry slice is written after the superclass fields, and the Parcel
        // constructor reads it back in that order.
        super.writeToParcel(dest, flags);
        dest.writeByteArray(this.mTLMData);
    }

    protected EddystoneETLMBeacon(Parcel in) {
        super(in);
        this.mTLMData = in.createByteArray();
    }
}
