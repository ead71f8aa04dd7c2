/*
 * Firmware details of a device's Bluetooth side as the portal reports them: the version number.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

public class BLEFirmware implements Parcelable {
    private int version;

    /**
     * Leaves version at 0 until setVersion is called.
     */
    public BLEFirmware() {
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the version, and the Parcel constructor below must read fields in
        // the same order this writes them.
        dest.writeInt(this.version);
    }

    protected BLEFirmware(Parcel in) {
        this.version = in.readInt();
    }

    /**
     * Parcel uses this to rebuild a BLEFirmware, for example from an Intent extra or saved state.
     */
    public static final Creator<BLEFirmware> CREATOR = new Creator<BLEFirmware>() {
        @Override
        public BLEFirmware createFromParcel(Parcel source) {
            return new BLEFirmware(source);
        }

        @Override
        public BLEFirmware[] newArray(int size) {
            return new BLEFirmware[size];
        }
    };
}
