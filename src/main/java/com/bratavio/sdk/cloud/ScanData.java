/*
 * Holds one reading of a beacon: the ids and names of the beacon and blufi, rssi, temperature,
 * battery, time, position, status and channel. Only getters are public; the values are set through
 * the package-private fields.
 */
package com.bratavio.sdk.cloud;

import java.util.Date;

public class ScanData {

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
}
