/*
 * Decodes a telemetry beacon's scan record into battery, temperature, frame count and uptime by
 * slicing fixed byte offsets. Those values then take part in equality, hashing and Parcel round
 * trips. The scan-record constructor hands the device to the base class and then lets update fill
 * every field. The Parcel constructor restores the same fields in the order writeToParcel wrote
 * them.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.utilities.ByteUtils;

import java.util.Arrays;

public class EddystoneTLMBeacon extends Beacon {

    private Battery mBattery;
    private Temperature mTemperature;
    private int mFrameCount;
    private int mUptime;

    public EddystoneTLMBeacon(byte[] scanRecord, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        update(scanRecord);
    }

    /**
     * Fixed slices of the record: bytes 13–14 are battery, 15–16 temperature, 17–20 frame count
     * and 21–24 uptime. A slice running past the end of the array is padded with zeros by
     * copyOfRange, but a slice whose start passes the end throws.
     */
    private void update(byte[] data) {
        // getTypeString runs during construction; here it returns a constant, so it does not
        // depend on fields that are not yet set.
        mBattery = new Battery(Arrays.copyOfRange(data, 13, 15), getTypeString());
        mTemperature = new Temperature(Arrays.copyOfRange(data, 15, 17), getTypeString());
        mFrameCount = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 17, 21));
        mUptime = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 21, 25));
    }

    public Battery getBattery() {
        return mBattery;
    }

    public Temperature getTemperature() {
        return mTemperature;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    public int getUptime() {
        return mUptime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EddystoneTLMBeacon)) return false;
        if (!super.equals(o)) return false;

        EddystoneTLMBeacon that = (EddystoneTLMBeacon) o;

        if (getFrameCount() != that.getFrameCount()) return false;
        if (getUptime() != that.getUptime()) return false;
        // Battery and temperature may be null, for example after the no-argument constructor, so
        // two nulls count as equal.
        if (getBattery() != null ? !getBattery().equals(that.getBattery()) : that.getBattery() != null) return false;
        return getTemperature() != null ? getTemperature().equals(that.getTemperature()) : that.getTemperature() == null;
    }

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals compares, so equal beacons always produce equal
        // hashes.
        int result = super.hashCode();
        result = 31 * result + (getBattery() != null ? getBattery().hashCode() : 0);
        result = 31 * result + (getTemperature() != null ? getTemperature().hashCode() : 0);
        result = 31 * result + getFrameCount();
        result = 31 * result + getUptime();
        return result;
    }

    @Override
    public String getTypeString() {
        return BeaconType.BEACON_TYPE_EDDYSTONE_TLM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, matching super(in) in the Parcel constructor, and then these four
        // in this exact order; a new field must be written and read at the same position.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mBattery, flags);
        dest.writeParcelable(this.mTemperature, flags);
        dest.writeInt(this.mFrameCount);
        dest.writeInt(this.mUptime);
    }

    /**
     * Leaves battery and temperature null and both counters zero.
     */
    public EddystoneTLMBeacon() {
    }

    protected EddystoneTLMBeacon(Parcel in) {
        super(in);
        this.mBattery = in.readParcelable(Battery.class.getClassLoader());
        this.mTemperature = in.readParcelable(Temperature.class.getClassLoader());
        this.mFrameCount = in.readInt();
        this.mUptime = in.readInt();
    }

    public static final Parcelable.Creator<EddystoneTLMBeacon> CREATOR = new Parcelable.Creator<EddystoneTLMBeacon>() {
        @Override
        public EddystoneTLMBeacon createFromParcel(Parcel source) {
            return new EddystoneTLMBeacon(source);
        }

        @Override
        public EddystoneTLMBeacon[] newArray(int size) {
            return new EddystoneTLMBeacon[size];
        }
    };
}
