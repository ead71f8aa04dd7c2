/*
 * Holds a device-type descriptor (numeric type id, name, code, active and blufi flags), which
 * Device keeps in its deviceType field and returns from getDeviceIdentifier. There are getters but
 * no setters. writeToParcel and the Parcel constructor must handle the fields in the same order:
 * an int, two strings, then two bytes. equals and hashCode both use all five fields.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class DeviceIdentifier implements Parcelable {

    int deviceTypeId;
    String name;
    String code;
    boolean active;
    boolean blufi;

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBlufi() {
        return blufi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.deviceTypeId);
        dest.writeString(this.name);
        dest.writeString(this.code);
        // Each boolean is written as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeByte(this.blufi ? (byte) 1 : (byte) 0);
    }

    public DeviceIdentifier() {
    }

    /**
     * Reads must match the order writeToParcel wrote; swapping two reads would shift every later
     * value, e.g. name would land in code.
     */
    protected DeviceIdentifier(Parcel in) {
        this.deviceTypeId = in.readInt();
        this.name = in.readString();
        this.code = in.readString();
        this.active = in.readByte() != 0;
        this.blufi = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceIdentifier)) return false;

        DeviceIdentifier that = (DeviceIdentifier) o;

        if (deviceTypeId != that.deviceTypeId) return false;
        if (active != that.active) return false;
        if (blufi != that.blufi) return false;
        // Null-safe compare: two null names match, but a null and a non-null name do not.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return code != null ? code.equals(that.code) : that.code == null;

    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals checks, multiplying by 31 at each step, so equal
        // objects get equal hashes; null strings and false add 0.
        int result = deviceTypeId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (blufi ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceIdentifier{" +
                "deviceTypeId=" + deviceTypeId +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", active=" + active +
                ", blufi=" + blufi +
                '}';
    }

    public static final Parcelable.Creator<DeviceIdentifier> CREATOR = new Parcelable.Creator<DeviceIdentifier>() {
        @Override
        public DeviceIdentifier createFromParcel(Parcel source) {
            return new DeviceIdentifier(source);
        }

        @Override
        public DeviceIdentifier[] newArray(int size) {
            return new DeviceIdentifier[size];
        }
    };
}
