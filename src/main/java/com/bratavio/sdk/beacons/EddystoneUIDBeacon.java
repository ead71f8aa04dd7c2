/*
 * Builds an Eddystone UID beacon from a scan record by copying a 16-byte identifier block and the
 * transmission-power byte at fixed offsets, or wraps a given EddystoneUID. Equality and hashing
 * add the identifier to the base class's fields. The Parcel form appends the identifier after the
 * base fields.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class EddystoneUIDBeacon extends Beacon {

    private EddystoneUID mUid;

    public EddystoneUID getUid() {
        return mUid;
    }

    public void setUid(EddystoneUID uid) {
        this.mUid = uid;
    }

    public EddystoneUIDBeacon(byte[] scanRecord, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        update(scanRecord);
    }

    /**
     * Calls the base class's no-argument constructor implicitly and sets only the identifier.
     */
    public EddystoneUIDBeacon(EddystoneUID uid) {
        this.mUid = uid;
    }

    private void update(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte[] serviceDataBuffer = new byte[16];
        // Copies bytes 13 through 28; a record shorter than 29 bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(buffer.array(), 13, serviceDataBuffer, 0, 16);

        // The first 10 bytes of the block become the namespace and the last 6 the instance, which
        // getUuid later joins back into 16 bytes.
        mUid = new EddystoneUID(
                Arrays.copyOfRange(serviceDataBuffer, 0, 10),
                Arrays.copyOfRange(serviceDataBuffer, 10, 16));

        // Reads a single signed byte at index 12, so a stored 0xC5 reads as -59.
        mTransmissionPower = buffer.get(12);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EddystoneUIDBeacon)) return false;
        if (!super.equals(o)) return false;

        EddystoneUIDBeacon that = (EddystoneUIDBeacon) o;

        return getUid().equals(that.getUid());

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getUid().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "EddystoneUIDBeacon{" +
                "mUid=" + mUid +
                '}';
    }

    @Override
    public String getTypeString() {
        return BeaconType.BEACON_TYPE_EDDYSTONE_UID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the read that follows super(in) in the Parcel
        // constructor.
        dest.writeParcelable(this.mUid, flags);
    }

    protected EddystoneUIDBeacon(Parcel in) {
        super(in);
        this.mUid = in.readParcelable(EddystoneUID.class.getClassLoader());
    }

    public static final Parcelable.Creator<EddystoneUIDBeacon> CREATOR = new Parcelable.Creator<EddystoneUIDBeacon>() {
        @Override
        public EddystoneUIDBeacon createFromParcel(Parcel source) {
            return new EddystoneUIDBeacon(source);
        }

        @Override
        public EddystoneUIDBeacon[] newArray(int size) {
            return new EddystoneUIDBeacon[size];
        }
    };
}
