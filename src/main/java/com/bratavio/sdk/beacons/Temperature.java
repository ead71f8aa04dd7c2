/*
 * Turns two raw bytes from a beacon into a Celsius reading, choosing the decoding by a type
 * string, and offers a Fahrenheit view. The decoded value is the only state and the only thing
 * parcelled.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

public class Temperature implements Parcelable {

    private double temperatureValue;

    protected Temperature(byte[] data, String type) {
        update(data,type);
    }

    protected void update(byte[] data, String type) {

        // type must not be null; unrecognised types and any data not exactly two bytes long store
        // -274.
        if(type.equalsIgnoreCase(BeaconType.BEACON_TYPE_SBEACON)) {
            if(data.length != 2) {
                temperatureValue = -274;
                return;
            }

            double scale = 0.25;
            // Builds a 10-bit unsigned value from data[0] as the top eight bits and the low two
            // bits of data[1]. {0x64, 0x02} gives 400 + 2 = 402, times 0.25 is 100.5, so results
            // range from 0 to 255.75.
            int valueBytes = (((data[0] & 0xFF) << 8) | ((data[1] & 0xFF & 0x03) << 6)) >> 6;
            temperatureValue = scale * valueBytes;
        } else if(type.equalsIgnoreCase(BeaconType.BEACON_TYPE_EDDYSTONE_TLM)) {
            if(data.length != 2) {
                temperatureValue = -274;
                return;
            }
            double scale = 1.0/256;
            // Reads a 16-bit signed value in 1/256 steps: {0x19, 0x80} is 6528 / 256 = 25.5, and
            // {0xFF, 0x80} is -128 / 256 = -0.5.
            int valueBytes = (data[0] << 8) | (data[1] & 0xFF);
            temperatureValue = scale * valueBytes;
        } else {
            temperatureValue = -274;
        }

    }

    public double degreesCelsius() {
        return temperatureValue;
    }

    public double degreesFahrenheit() {
        // 100.5 degrees Celsius becomes 212.9; the -274 value becomes -461.2.
        return degreesCelsius() * 9 / 5 + 32;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.temperatureValue);
    }

    private Temperature(Parcel in) {
        temperatureValue = in.readDouble();
    }

    public static final Creator<Temperature> CREATOR = new Creator<Temperature>() {
        @Override
        public Temperature createFromParcel(Parcel source) {
            return new Temperature(source);
        }

        @Override
        public Temperature[] newArray(int size) {
            return new Temperature[size];
        }
    };
}
