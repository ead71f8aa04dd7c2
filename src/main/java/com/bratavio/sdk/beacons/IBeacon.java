/*
 * Holds an iBeacon-style identity (a proximity UUID plus two 16-bit numbers) on top of the common
 * Beacon state. The identity is filled either by parsing raw advertisement bytes through update or
 * by the direct-value constructor. Instances travel between Android components as Parcelables,
 * with this class appending its three fields after whatever Beacon writes. Two instances are equal
 * only when Beacon's own equality and all three fields match.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.bratavio.sdk.utilities.ByteUtils;

import java.util.Arrays;

public class IBeacon extends Beacon {

    private ParcelUuid mProximityUuid;

    public ParcelUuid getProximityUuid() {
        return mProximityUuid;
    }

    public void setProximityUuid(ParcelUuid proximityUuid) {
        mProximityUuid = proximityUuid;
    }

    private int mMajor;

    public int getMajor() {
        return mMajor;
    }

    public void setMajor(int major) {
        mMajor = major;
    }

    private int mMinor;

    public int getMinor() {
        return mMinor;
    }

    public void setMinor(int minor) {
        mMinor = minor;
    }

    /**
     * Parses data at once; if the bytes are too short, the identity fields stay at their defaults
     * (null UUID, zeros).
     */
    public IBeacon(byte[] data, int offset, BluetoothDevice device) {
        super(device);
        update(data, offset);
    }

    public IBeacon(ParcelUuid proximityUuid, int major, int minor) {
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
    }

    public void update(byte[] data, int offset) {
        // At least 25 bytes are needed from offset because the last byte read is offset + 24;
        // shorter or null input returns without touching any field, so earlier values survive.
        if (data == null || offset < 0 || data.length - offset < 25) {
            return;
        }
        byte[] uuidBytes = new byte[16];
        System.arraycopy(data, offset + 4, uuidBytes, 0, 16);
        mProximityUuid = ByteUtils.bytesToUuid(uuidBytes);
        // Masking with 0xFFFF keeps major and minor within 0 to 65535, whatever sign bytesToInt
        // produces.
        mMajor = ByteUtils.bytesToInt(Arrays.copyOfRange(data, offset + 20, offset + 22)) & 0xFFFF;
        mMinor = ByteUtils.bytesToInt(Arrays.copyOfRange(data, offset + 22, offset + 24)) & 0xFFFF;
        // The byte is signed, so 0xC5 (-59) gives -59 + 40 = -19.
        mTransmissionPower = data[offset + 24] + 40;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mProximityUuid, flags);
        dest.writeInt(this.mMajor);
        dest.writeInt(this.mMinor);
    }

    public IBeacon() {
    }

    /**
     * Reads in exactly the order writeToParcel writes after super (UUID, major, minor); changing
     * either side alone corrupts the stream.
     */
    protected IBeacon(Parcel in) {
        super(in);
        this.mProximityUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
        this.mMajor = in.readInt();
        this.mMinor = in.readInt();
    }

    public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel source) {
            return new IBeacon(source);
        }

        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IBeacon)) return false;
        if (!super.equals(o)) return false;

        IBeacon iBeacon = (IBeacon) o;

        if (getMajor() != iBeacon.getMajor()) return false;
        if (getMinor() != iBeacon.getMinor()) return false;
        // UUIDs compare null-safely: two null UUIDs match, while one null and one set do not.
        return getProximityUuid() != null ? getProximityUuid().equals(iBeacon.getProximityUuid()) : iBeacon.getProximityUuid() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds in the same three fields that equals checks, multiplying by 31 at each step; a
        // null UUID contributes 0.
        result = 31 * result + (getProximityUuid() != null ? getProximityUuid().hashCode() : 0);
        result = 31 * result + getMajor();
        result = 31 * result + getMinor();
        return result;
    }

    @Override
    public String toString() {
        return "IBeacon{" +
                "mProximityUuid=" + mProximityUuid +
                ", mMajor=" + mMajor +
                ", mMinor=" + mMinor +
                '}';
    }

    @Override
    public String getTypeString() {
        return BeaconType.BEACON_TYPE_IBEACON;
    }
}
