/*
 * Holds a device type's id, name, code and two flags, and lets Android pass it between components
 * as a Parcelable. writeToParcel and the protected Parcel constructor must handle the fields in
 * the same order (a long, two strings, then two bytes), because a Parcel is read back by position.
 * A new field has to be added at the same place on both sides. CREATOR is the entry point the
 * platform uses to rebuild instances from a Parcel.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceType implements Parcelable{

    private long deviceTypeId;
    private String name;
    private String code;
    private boolean active;
    private boolean blufi;

    public DeviceType() {
    }

    public long getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(long deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBlufi() {
        return blufi;
    }

    public void setBlufi(boolean blufi) {
        this.blufi = blufi;
    }

    @Override
    public String toString() {
        return "DeviceType{" +
                "deviceTypeId=" + deviceTypeId +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", active=" + active +
                ", blufi=" + blufi +
                '}';
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.deviceTypeId);
        dest.writeString(this.name);
        dest.writeString(this.code);
        // Booleans travel as one byte each: true writes 1 and false writes 0, and the reader maps
        // any nonzero byte back to true.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeByte(this.blufi ? (byte) 1 : (byte) 0);
    }

    protected DeviceType(Parcel in) {
        this.deviceTypeId = in.readLong();
        this.name = in.readString();
        this.code = in.readString();
        this.active = in.readByte() != 0;
        this.blufi = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel source) {
            return new DeviceType(source);
        }

        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };
}
