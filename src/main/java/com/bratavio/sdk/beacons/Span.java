/*
 * Carries a pair of doubles, a minimum and a maximum, that can be changed through setters and
 * passed between components as a Parcelable. The constructor and setters store values as given,
 * with no ordering check.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

public class Span implements Parcelable {
    private double minimumValue;

    public double getMinimumValue() {
        return minimumValue;
    }

    public void setMinimumValue(double minimumValue) {
        this.minimumValue = minimumValue;
    }


    private double maximumValue;

    public double getMaximumValue() {
        return maximumValue;
    }

    public void setMaximumValue(double maximumValue) {
        this.maximumValue = maximumValue;
    }

    public Span(double minimumValue, double maximumValue) {
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Minimum goes first, then maximum; the Parcel constructor reads them in that same order,
        // so both sides must change together.
        dest.writeDouble(this.minimumValue);
        dest.writeDouble(this.maximumValue);
    }

    protected Span(Parcel in) {
        this.minimumValue = in.readDouble();
        this.maximumValue = in.readDouble();
    }

    /**
     * Lets Android rebuild a Span, or an array of them, from a Parcel through the protected
     * constructor.
     */
    public static final Creator<Span> CREATOR = new Creator<Span>() {
        @Override
        public Span createFromParcel(Parcel source) {
            return new Span(source);
        }

        @Override
        public Span[] newArray(int size) {
            return new Span[size];
        }
    };
}
