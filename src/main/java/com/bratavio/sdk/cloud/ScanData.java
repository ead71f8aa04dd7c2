/*
 * Holds one reading of a beacon: the ids and names of the beacon and blufi, rssi, temperature,
 * battery, time, position, status and channel. Only getters are public; the values are set through
 * the package-private fields.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ScanData implements Parcelable {

    String beaconId;
    String blufiId;
    /**
     * Boxed types let each numeric field be null when a reading lacks it, and toString then prints
     * null.
     */
    Integer rssi;
    Double temp;
    Double battery;
    Date timestamp;
    Double latitude;
    Double longitude;
    String status;
    String beaconName;
    String blufiName;
    Integer channel;

    public String getBeaconId() {
        return beaconId;
    }

    public String getBlufiId() {
        return blufiId;
    }

    public Integer getRssi() {
        return rssi;
    }

    public Double getTemp() {
        return temp;
    }

    public Double getBattery() {
        return battery;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getStatus() {
        return status;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public String getBlufiName() {
        return blufiName;
    }

    public Integer getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        // Prints every field for logging; string fields are quoted, while numbers and the date are
        // not.
        return "ScanData{" +
                "beaconId='" + beaconId + '\'' +
                ", blufiId='" + blufiId + '\'' +
                ", rssi=" + rssi +
                ", temp=" + temp +
                ", battery=" + battery +
                ", timestamp=" + timestamp +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", status='" + status + '\'' +
                ", beaconName='" + beaconName + '\'' +
                ", blufiName='" + blufiName + '\'' +
                ", channel=" + channel +
                '}';
    }

    public ScanData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(beaconId);
        dest.writeString(blufiId);
        dest.writeValue(rssi);
        dest.writeValue(temp);
        dest.writeValue(battery);
        dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(status);
        dest.writeString(beaconName);
        dest.writeString(blufiName);
        dest.writeValue(channel);
    }

    protected ScanData(Parcel in) {
        beaconId = in.readString();
        blufiId = in.readString();
        rssi = (Integer) in.readValue(Integer.class.getClassLoader());
        temp = (Double) in.readValue(Double.class.getClassLoader());
        battery = (Double) in.readValue(Double.class.getClassLoader());
        long tmpTimestamp = in.readLong();
        timestamp = tmpTimestamp == -1 ? null : new Date(tmpTimestamp);
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        status = in.readString();
        beaconName = in.readString();
        blufiName = in.readString();
        channel = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<ScanData> CREATOR = new Creator<ScanData>() {
        @Override
        public ScanData createFromParcel(Parcel in) {
            return new ScanData(in);
        }

        @Override
        public ScanData[] newArray(int size) {
            return new ScanData[size];
        }
    };
}
