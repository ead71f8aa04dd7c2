/*
 * Holds the hardware facts a connected beacon reports: type code, capability and sensor bit masks,
 * and firmware revision. ConfigurableBeacon.handleOnConnect fills a new instance through the
 * package-private setters, so apps can only read it, and it is parcelled as four ints in a fixed
 * order.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Device implements Parcelable {

    /**
     * Sensor flags are single bits meant to be tested against getSensors(). For example, a mask of
     * 0x03 has both ACCEL (0x01) and TEMP (0x02), found with (getSensors() & DEVICE_SENSORS_TEMP)
     * != 0. PRESSURE is 0x10 and HUMIDITY is 0x20, whatever their declaration order.
     */
    public static final int DEVICE_SENSORS_NONE = 0x00;
    public static final int DEVICE_SENSORS_ACCEL = 0x01;
    public static final int DEVICE_SENSORS_TEMP = 0x02;
    public static final int DEVICE_SENSORS_MAG = 0x04;
    public static final int DEVICE_SENSORS_GYRO = 0x08;
    public static final int DEVICE_SENSORS_HUMIDITY = 0x20;
    public static final int DEVICE_SENSORS_PRESSURE = 0x10;
    public static final int DEVICE_SENSORS_PIR = 0x40;
    public static final int DEVICE_SENSORS_LIGHT = 0x80;
    /**
     * Capability flags are also single bits, tested the same way against getCapabilities().
     */
    public static final int DEVICE_CAPABILITIES_NONE = 0x00;
    public static final int DEVICE_CAPABILITIES_BUZZER = 0x01;
    public static final int DEVICE_CAPABILITIES_LED = 0x02;
    public static final int DEVICE_CAPABILITIES_ACCEL = 0x04;
    public static final int DEVICE_CAPABILITIES_TEMP = 0x08;
    /**
     * Type codes are whole values compared with getType() for equality, not bit flags.
     */
    public static final int DEVICE_TYPE_UNKNOW = 0xFF;
    public static final int DEVICE_TYPE_NANO_USB = 0x27;
    public static final int DEVICE_TYPE_USB = 0x26;
    public static final int DEVICE_TYPE_TAG_24_MM = 0x01;
    public static final int DEVICE_TYPE_TAG_CC_24_MM = 0x21;
    public static final int DEVICE_TYPE_E_TAG = 0x25;
    public static final int DEVICE_TYPE_TAG_27_MM = 0x02;
    public static final int DEVICE_TYPE_TAG_CC_27_MM = 0x22;
    public static final int DEVICE_TYPE_TAG_AA = 0x03;
    public static final int DEVICE_TYPE_TAG_CC_AA = 0x23;
    public static final int DEVICE_TYPE_TAG_HQ = 0x10;
    public static final int DEVICE_TYPE_TAG_CC26_CARD_V4 = 0x37;
    public static final int DEVICE_TYPE_BLE_2_WIFI = 0x28;
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
    private int mType;
    private int mCapabilities;
    private int mFirmwareRevision;
    private int mSensors;

    public int getType() {
        return mType;
    }

    /**
     * The setters are package-private so that only SDK code such as ConfigurableBeacon can fill in
     * a Device.
     */
    void setType(int mType) {
        this.mType = mType;
    }

    public int getCapabilities() {
        return mCapabilities;
    }

    void setCapabilities(int mCapabilities) {
        this.mCapabilities = mCapabilities;
    }

    public int getFirmwareRevision() {
        return mFirmwareRevision;
    }

    void setFirmwareRevision(int mFirmwareRevision) {
        this.mFirmwareRevision = mFirmwareRevision;
    }

    public int getSensors() {
        return mSensors;
    }

    void setSensors(int mSensors) {
        this.mSensors = mSensors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order of type, capabilities, firmware revision and sensors must match the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeInt(mCapabilities);
        dest.writeInt(mFirmwareRevision);
        dest.writeInt(mSensors);
    }

    public Device() {
    }

    protected Device(Parcel in) {
        mType = in.readInt();
        mCapabilities = in.readInt();
        mFirmwareRevision = in.readInt();
        mSensors = in.readInt();
    }

    @Override
    public String toString() {
        return "Device{" +
                "mType=" + mType +
                ", mCapabilities=" + mCapabilities +
                ", mFirmwareRevision=" + mFirmwareRevision +
                ", mSensors=" + mSensors +
                '}';
    }
}
