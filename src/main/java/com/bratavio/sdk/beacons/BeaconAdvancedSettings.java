/*
 * A mutable value object that holds a beacon's day and night transmit power, day and night
 * intervals, several rate values and an availability flag. The setters fill it, or the Parcel
 * constructor does when it is rebuilt from a Parcel. equals and hashCode cover all ten fields, so
 * two settings objects match only when every value agrees. isEnabled reports enabled purely from
 * the day interval. writeToParcel and the Parcel constructor must keep the same field order for a
 * round trip to restore the object.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconAdvancedSettings implements Parcelable
{
    /**
     * The fields have package access, so other classes in com.bratavio.sdk.beacons can read and
     * set them without going through the accessors.
     */
    int mDayTxPower;
    int mNightTxPower;
    int mDayRate;
    int mNightRate;
    float mDayInterval;
    float mNightInterval;
    boolean mAvailable;
    int mNonConnectRate;
    /**
     * mRspRate is set only through setRspRate or a Parcel, and it still counts in equals, hashCode
     * and the parcel layout.
     */
    int mRspRate;
    int mConnectionRate;


    public int getDayTxPower()
    {
        return mDayTxPower;
    }

    public void setDayTxPower(int dayTxPower)
    {
        mDayTxPower = dayTxPower;
    }

    public int getNightTxPower()
    {
        return mNightTxPower;
    }

    public void setNightTxPower(int nightTxPower)
    {
        mNightTxPower = nightTxPower;
    }

    /**
     * Although deprecated, the day and night rates still take part in equals, hashCode and the
     * parcel layout, so changing them changes equality.
     */
    @Deprecated
    public int getDayRate()
    {
        return mDayRate;
    }

    @Deprecated
    public void setDayRate(int dayRate)
    {
        mDayRate = dayRate;
    }

    @Deprecated
    public int getNightRate()
    {
        return mNightRate;
    }

    @Deprecated
    public void setNightRate(int nightRate)
    {
        mNightRate = nightRate;
    }

    public float getDayInterval()
    {
        return mDayInterval;
    }

    public void setDayInterval(float dayInterval)
    {
        mDayInterval = dayInterval;
    }

    public float getNightInterval()
    {
        return mNightInterval;
    }

    public void setNightInterval(float nightInterval)
    {
        mNightInterval = nightInterval;
    }

    public boolean isAvailable()
    {
        return mAvailable;
    }

    public void setAvailable(boolean available)
    {
        mAvailable = available;
    }

    public void setNonConnectRate(int theRate)
    {
        this.mNonConnectRate = theRate;
    }

    public int getNonConnectRate()
    {
        return mNonConnectRate;
    }

    public int getConnectionRate()
    {
        return mConnectionRate;
    }

    public void setRspRate(int theRate)
    {
        this.mRspRate = theRate;
    }

    public void setConnectionRate(int theRate)
    {
        this.mConnectionRate = theRate;
    }

    /**
     * Only the day interval decides this, so a zero or negative day interval means disabled
     * whatever the night interval or other fields hold.
     */
    public boolean isEnabled()
    {
        return (mDayInterval > 0);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof BeaconAdvancedSettings)) return false;

        BeaconAdvancedSettings settings = (BeaconAdvancedSettings) o;

        if (getDayTxPower() != settings.getDayTxPower()) return false;
        if (getNightTxPower() != settings.getNightTxPower()) return false;
        if (getDayRate() != settings.getDayRate()) return false;
        if (getNightRate() != settings.getNightRate()) return false;
        // Float.compare is used instead of ==, so a NaN interval equals another NaN, while 0.0f
        // and -0.0f count as different.
        if (Float.compare(settings.getDayInterval(), getDayInterval()) != 0) return false;
        if (Float.compare(settings.getNightInterval(), getNightInterval()) != 0) return false;
        if (isAvailable() != settings.isAvailable()) return false;
        if (mNonConnectRate != settings.mNonConnectRate) return false;
        if (mRspRate != settings.mRspRate) return false;
        if (mConnectionRate != settings.mConnectionRate) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // The fields are folded with the usual multiplier of 31 in the same order equals checks
        // them, so equal objects always produce equal hashes.
        int result = getDayTxPower();
        result = 31 * result + getNightTxPower();
        result = 31 * result + getDayRate();
        result = 31 * result + getNightRate();
        // In Java, -0.0f == +0.0f is true, so both zeros hash to 0 here, and floatToIntBits gives
        // every NaN the same bits; equal objects therefore still get equal hashes.
        result = 31 * result + (getDayInterval() != +0.0f ? Float.floatToIntBits(getDayInterval()) : 0);
        result = 31 * result + (getNightInterval() != +0.0f ? Float.floatToIntBits(getNightInterval()) : 0);
        result = 31 * result + (isAvailable() ? 1 : 0);
        result = 31 * result + mNonConnectRate;
        result = 31 * result + mRspRate;
        result = 31 * result + mConnectionRate;
        return result;
    }

    /* implementation of Parcelable */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order is ints, floats, one byte for the flag, then ints, and it must mirror the
        // reads in the Parcel constructor, or values would land in the wrong fields.
        dest.writeInt(this.mDayTxPower);
        dest.writeInt(this.mNightTxPower);
        dest.writeInt(this.mDayRate);
        dest.writeInt(this.mNightRate);
        dest.writeFloat(this.mDayInterval);
        dest.writeFloat(this.mNightInterval);
        dest.writeByte(this.mAvailable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mNonConnectRate);
        dest.writeInt(this.mRspRate);
        dest.writeInt(this.mConnectionRate);
    }

    /**
     * The no-argument constructor leaves every number at 0 and the flag false, so a fresh instance
     * reports isEnabled as false until a positive day interval is set.
     */
    public BeaconAdvancedSettings() {}

    protected BeaconAdvancedSettings(Parcel in)
    {
        this.mDayTxPower = in.readInt();
        this.mNightTxPower = in.readInt();
        this.mDayRate = in.readInt();
        this.mNightRate = in.readInt();
        this.mDayInterval = in.readFloat();
        this.mNightInterval = in.readFloat();
        this.mAvailable = in.readByte() != 0;
        this.mNonConnectRate = in.readInt();
        this.mRspRate = in.readInt();
        this.mConnectionRate = in.readInt();
    }

    /**
     * CREATOR is what Android looks up to rebuild instances from a Parcel, and it hands the Parcel
     * to the protected constructor above.
     */
    public static final Parcelable.Creator<BeaconAdvancedSettings> CREATOR = new Parcelable.Creator<BeaconAdvancedSettings>()
    {
        public BeaconAdvancedSettings createFromParcel(Parcel source)
        {
            return new BeaconAdvancedSettings(source);
        }

        public BeaconAdvancedSettings[] newArray(int size)
        {
            return new BeaconAdvancedSettings[size];
        }
    };
}
