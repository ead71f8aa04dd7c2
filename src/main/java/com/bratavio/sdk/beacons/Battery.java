/*
 * Converts the raw battery bytes from a beacon advertisement into volts and turns those volts into
 * an estimated percentage of battery life left. The constructor hands the bytes straight to
 * update, which picks a decoding by beacon type string. getEstimatedPercentRemaining then combines
 * the stored voltage with the battery type, which only setBatteryType changes. The class is
 * Parcelable, so voltage and type can travel between Android components.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.constants.BatteryType;

public class Battery implements Parcelable
{
    private double mVoltage;
    /**
     * Neither the constructor nor update sets the type, so it stays UNKNOWN until setBatteryType
     * is called, and the percentage then uses the default 3.60 V threshold.
     */
    private BatteryType mType = BatteryType.UNKNOWN;

    protected Battery(byte[] theBytes, String beaconType)
    {
        update(theBytes, beaconType);
    }

    protected void setBatteryType(BatteryType theBatteryType)
    {
        mType = theBatteryType;
    }

    public BatteryType getBatteryType()
    {
        return mType;
    }

    public double getVoltage()
    {
        return mVoltage;
    }

    protected void update(byte[] bytes, String beaconType)
    {
        // Any beacon type string not matched below keeps this -1, which
        // getEstimatedPercentRemaining reports as 0 percent.
        double voltsLevel = -1;

        if(beaconType.equalsIgnoreCase(BeaconType.BEACON_TYPE_SBEACON)
                || beaconType.equalsIgnoreCase(BeaconType.BEACON_TYPE_SBEACON_MOTION))
        {
            // The first byte is read unsigned, in 10 mV steps above 1200 mV, so a byte of 150
            // gives (1200 + 1500) * 0.001 = 2.7 V; at least one byte is required.
            voltsLevel = ((1200 + ((bytes[0] & 0xFF) * 10)) * 0.001);
        }
        else if(beaconType.equalsIgnoreCase(BeaconType.BEACON_TYPE_EDDYSTONE_TLM))
        {
            // Two bytes are read as a big-endian unsigned count of millivolts, so 0x0B 0xB8 gives
            // 3000, which becomes 3.0 V.
            voltsLevel = (((bytes [0] & 0xFF) << 8) | (bytes[1] & 0xFF)) * 0.001f;
        }

        mVoltage = voltsLevel;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeDouble(this.mVoltage);
        // The write order must match the reads in the private Parcel constructor, voltage first
        // and then type.
        dest.writeParcelable(this.mType, flags);
    }

    private Battery(Parcel in)
    {
        this.mVoltage = in.readDouble();
        this.mType = in.readParcelable(BatteryType.class.getClassLoader());
    }

    public static final Creator<Battery> CREATOR = new Creator<Battery>()
    {
        @Override
        public Battery createFromParcel(Parcel source)
        {
            return new Battery(source);
        }

        @Override
        public Battery[] newArray(int size)
        {
            return new Battery[size];
        }
    };

    /**
     * @return The estimated percent of battery life remaining. If the beacon is being powered by a permanent source (AC or USB power)
     * this will always return 100%
     */
    public double getEstimatedPercentRemaining()
    {
        double percentRemaining;

        // voltage at or above which the battery counts as full
        double highThreshold;

        switch(this.getBatteryType())
        {
            case AC:
            case USB:
                return 100;

            case CR2032:
                highThreshold = 3.25;
                break;

            case CR2477:
                highThreshold = 3.25;
                break;

            case CR2016:
                highThreshold = 3.00;
                break;

            default:
                highThreshold = 3.60;
                break;
        }

        if(getVoltage() >= highThreshold)
        {
            return 100.0;
        }
        else if(getVoltage() <= 2.0)
        {
            return 0.0;
        }

        // The voltage is mapped linearly between 2.0 V and the threshold, so a CR2032 at 2.9 V
        // gives 100 * (0.9 / 1.25) = 72.0.
        percentRemaining = 100 * ((getVoltage() - 2.0) / (highThreshold - 2.0));

        return percentRemaining;
    }

    @Override
    public String toString()
    {
        return "Battery{" +
                "mVoltage=" + mVoltage +
                ", mType=" + mType +
                '}';
    }
}
