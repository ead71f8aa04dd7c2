/*
 * Groups four beacon-wide values, one int timeout and three double intervals, behind plain
 * accessors, and offers a factory that builds a default set. Instances flatten into and restore
 * from an Android Parcel in a fixed order. equals and hashCode stay consistent by reading the same
 * four values and treating the doubles by their bit patterns.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconGlobalSettings implements Parcelable {
    /**
     * These fields are package-private, so other classes in this package can read or write them
     * without going through the setters.
     */
    int mEnergySavingTimeout;
    double mDisconnectAdvertisementInterval;
    double mDisconnectAdvertisementIntervalTimeout;
    double mAdvertisementInterval;

    public BeaconGlobalSettings() {
    }

    public static BeaconGlobalSettings defaultGlobalSettings() {
        BeaconGlobalSettings globalSettings = new BeaconGlobalSettings();
        // Only three of the four values are set here; the advertisement interval is left at the
        // field default of 0.0. The energy-saving timeout is set explicitly to 0, the same value
        // the field would hold anyway.
        globalSettings.setEnergySavingTimeout(0);
        globalSettings.setDisconnectAdvertisementInterval(0.05);
        globalSettings.setDisconnectAdvertisementIntervalTimeout(0.25);
        return globalSettings;
    }

    public int getEnergySavingTimeout() {
        return mEnergySavingTimeout;
    }

    public void setEnergySavingTimeout(int mEnergySavingTimeout) {
        this.mEnergySavingTimeout = mEnergySavingTimeout;
    }

    public double getDisconnectAdvertisementInterval() {
        return mDisconnectAdvertisementInterval;
    }

    public void setDisconnectAdvertisementInterval(double mDisconnectAdvertisementInterval) {
        this.mDisconnectAdvertisementInterval = mDisconnectAdvertisementInterval;
    }

    public double getDisconnectAdvertisementIntervalTimeout() {
        return mDisconnectAdvertisementIntervalTimeout;
    }

    public void setDisconnectAdvertisementIntervalTimeout(double mDisconnectAdvertisementIntervalTimeout) {
        this.mDisconnectAdvertisementIntervalTimeout = mDisconnectAdvertisementIntervalTimeout;
    }

    public double getAdvertisementInterval() {
        return mAdvertisementInterval;
    }

    public void setAdvertisementInterval(double mAdvertisementInterval) {
        this.mAdvertisementInterval = mAdvertisementInterval;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four values in exactly this order and type (int,
        // double, double, double). Changing one side alone corrupts every value read after the
        // change.
        dest.writeInt(this.mEnergySavingTimeout);
        dest.writeDouble(this.mDisconnectAdvertisementInterval);
        dest.writeDouble(this.mDisconnectAdvertisementIntervalTimeout);
        dest.writeDouble(this.mAdvertisementInterval);
    }

    /**
     * Reads int, double, double, double to mirror writeToParcel; it is reached through CREATOR.
     */
    protected BeaconGlobalSettings(Parcel in) {
        this.mEnergySavingTimeout = in.readInt();
        this.mDisconnectAdvertisementInterval = in.readDouble();
        this.mDisconnectAdvertisementIntervalTimeout = in.readDouble();
        this.mAdvertisementInterval = in.readDouble();
    }

    /**
     * Android finds this field by name to rebuild instances; newArray returns an array of nulls.
     */
    public static final Creator<BeaconGlobalSettings> CREATOR = new Creator<BeaconGlobalSettings>() {
        @Override
        public BeaconGlobalSettings createFromParcel(Parcel source) {
            return new BeaconGlobalSettings(source);
        }

        @Override
        public BeaconGlobalSettings[] newArray(int size) {
            return new BeaconGlobalSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconGlobalSettings)) return false;

        BeaconGlobalSettings that = (BeaconGlobalSettings) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // This matches the doubleToLongBits hashing in hashCode.
        if (Double.compare(that.getAdvertisementInterval(), getAdvertisementInterval()) != 0)
            return false;
        if (getEnergySavingTimeout() != that.getEnergySavingTimeout()) return false;
        if (Double.compare(that.getDisconnectAdvertisementInterval(), getDisconnectAdvertisementInterval()) != 0)
            return false;
        return Double.compare(that.getDisconnectAdvertisementIntervalTimeout(), getDisconnectAdvertisementIntervalTimeout()) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double becomes its 64-bit pattern, which is folded to 32 bits by XOR-ing its high
        // and low halves. Example: 0.0 has all-zero bits and contributes 0, so an instance from
        // the no-arg constructor hashes to 0.
        temp = Double.doubleToLongBits(getAdvertisementInterval());
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + getEnergySavingTimeout();
        temp = Double.doubleToLongBits(getDisconnectAdvertisementInterval());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(getDisconnectAdvertisementIntervalTimeout());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
