/*
 * Holds one detected Bluetooth device and the signal readings taken from its scans: the last RSSI,
 * the transmit power and the time it was last seen. isVisible compares the last-seen time with a
 * timeout in seconds. getDistance turns transmit power and RSSI into a rough distance band.
 * Equality and hashing depend only on the wrapped BluetoothDevice, and the Parcelable methods
 * write and read the same seven fields in matching order.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.constants.Distance;

import java.util.concurrent.TimeUnit;

public class Beacon implements Parcelable
{
    private static String TAG                                         = Beacon.class.getName();

    private static int FSPL_FREQ = 189;
    private static int FSPL_LIGHT = -148;
    // free space path loss constant in dB
    private static int FREE_SPACE_PATH_LOSS_CONSTANT_FOR_BLE = FSPL_FREQ + FSPL_LIGHT;

    /**
     * These are the bounds in meters used by getDistance: 0.5 or less is IMMINENT, over 0.5 up to
     * 2.0 is NEAR, and anything further stays FAR.
     */
    private static double NEAR_TO_MID_METERS = 0.5;
    private static double MID_TO_FAR_METERS = 2.0;

    private long mLastSeen;
    private int mRSSI;
    private boolean mNotified;
    /**
     * The value is in seconds and is compared in isVisible against whole seconds elapsed since
     * mLastSeen.
     */
    private int mVisibilityTimeoutInterval = 30; // 30 seconds is default
    protected int mTransmissionPower;

    protected byte[] mScanData;
    protected BluetoothDevice mBluetoothDevice;

    public Beacon() {}

    public Beacon(BluetoothDevice device)
    {
        this.mBluetoothDevice = device;
    }

    public int getRSSI()
    {
        return mRSSI;
    }

    public void setRSSI(int RSSI)
    {
        mRSSI = RSSI;
    }

    public long getLastSeen()
    {
        return mLastSeen;
    }

    public void setLastSeen(long lastSeen)
    {
        mLastSeen = lastSeen;
    }

    /*
    package
     */boolean isNotified()
    {
        return mNotified;
    }

    protected void setNotified(boolean notified)
    {
        mNotified = notified;
    }

    public int getTransmissionPower()
    {
        return mTransmissionPower;
    }

    /**
     * When no device was given, the NullPointerException is caught and null is returned instead of
     * a name.
     */
    public String getName()
    {
        String name = null;
        try
        {
            name = mBluetoothDevice.getName();
        } catch (NullPointerException ignored) {}

        return name;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return mBluetoothDevice;
    }

    /*
    package
     */ void setTransmissionPower(int txPower)
    {
        mTransmissionPower = txPower;
    }

    public boolean isVisible()
    {
        // A last-seen value of 0 means setLastSeen has never been called, and such a beacon counts
        // as visible.
        if (mLastSeen == 0) return true;

        // Both times are cut to whole seconds before they are subtracted, so with the default 30
        // the beacon stays visible while the difference is 0 to 29.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long lastDetectedInSeconds = TimeUnit.MILLISECONDS.toSeconds(mLastSeen);

        return seconds - lastDetectedInSeconds < getVisibilityTimeoutInterval();
    }

    public int getVisibilityTimeoutInterval()
    {
        return mVisibilityTimeoutInterval;
    }

    public void setVisibilityTimeoutInterval(int visibilityTimeoutInterval)
    {
        this.mVisibilityTimeoutInterval = visibilityTimeoutInterval;
    }

    public Distance getDistance()
    {
        Distance distance = Distance.FAR;
        int txPower = getTransmissionPower();

        // distance in meters estimated from the path loss (tx power - RSSI)
        double dist = Math.pow(10, (txPower - getRSSI() - FREE_SPACE_PATH_LOSS_CONSTANT_FOR_BLE) / 20.0);

        // An RSSI or transmit power of 127 or above gives UNKNOWN. For example, tx -59 and RSSI
        // -70 give 10^((-59 + 70 - 41) / 20), about 0.03 m, which is IMMINENT, while tx 0 and RSSI
        // -80 give about 89 m, which is FAR.
        if (dist < 0 || this.getRSSI() >= 127 || txPower >= 127)
        {
            distance = Distance.UNKNOWN;
        }
        else if (dist <= NEAR_TO_MID_METERS)
        {
            distance = Distance.IMMINENT;
        }
        else if ( dist <= MID_TO_FAR_METERS)
        {
            distance = Distance.NEAR;
        }

        return distance;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Beacon)) return false;

        Beacon beacon = (Beacon) o;

        // Only the device is compared, so two Beacons for the same device are equal even when
        // their RSSI, power or timestamps differ, matching hashCode.
        if (mBluetoothDevice != null ? !mBluetoothDevice.equals(beacon.mBluetoothDevice) : beacon.mBluetoothDevice != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return mBluetoothDevice != null ? mBluetoothDevice.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Any change to this order must also be made in the Parcel constructor, which reads the
        // fields in exactly this sequence.
        dest.writeParcelable(this.mBluetoothDevice, flags);
        dest.writeInt(this.mRSSI);
        dest.writeInt(this.mVisibilityTimeoutInterval);
        dest.writeLong(this.mLastSeen);
        dest.writeByte(this.mNotified ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mTransmissionPower);
        dest.writeByteArray(this.mScanData);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    protected Beacon(Parcel in)
    {
        this.mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.mRSSI = in.readInt();
        this.mVisibilityTimeoutInterval = in.readInt();
        this.mLastSeen = in.readLong();
        this.mNotified = in.readByte() != 0;
        this.mTransmissionPower = in.readInt();
        this.mScanData = in.createByteArray();
    }

    /**
     * Nothing happens in this class, so a plain Beacon keeps its properties unchanged whatever
     * scan record is passed in.
     */
    public void updateProperties(byte[] updatedScanRecord)
    {
        //
        // Nothing to update
        //
    }

    public String getTypeString()
    {
        return BeaconType.BEACON_TYPE_BEACON;
    }
}
