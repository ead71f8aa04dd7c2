/*
 * Holds one beacon's full set of settings as a mutable bag of fifteen values: four frame
 * definitions, one global-settings object, two ints and eight advanced-settings objects, one per
 * frame kind. All of them are set and read through plain accessors that do no validation.
 * Android's Parcel machinery moves an instance between components: writeToParcel flattens every
 * field in declaration order, and the protected Parcel constructor, reached through CREATOR, reads
 * them back in that same order. equals and hashCode both cover all fifteen fields, and a null
 * counts as equal only to another null.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

public class BeaconConfiguration implements Parcelable {
    /**
     * Every reference field starts null after the no-arg constructor, and nothing here forces it
     * to be set. A null is passed through the parcel as well as through equals, hashCode and
     * toString.
     */
    private IBeacon mIBeacon;
    private BigInteger mSBeaconIdentifier;
    private EddystoneURLBeacon mEddystoneURLBeacon;
    private EddystoneUIDBeacon mEddystoneUIDBeacon;
    private BeaconGlobalSettings mGlobalSettings;
    /**
     * Neither int is range-checked: its setter stores any value, and equals compares it by plain
     * equality.
     */
    private int mParingRSSI;
    private int mSleepTimeout;
    /**
     * The eight advanced-settings slots share one type, so the compiler cannot catch a value
     * stored in the wrong slot. The parcel code and equals tell them apart only by position and
     * getter.
     */
    private BeaconAdvancedSettings mIBeaconAdvancedSettings;
    private BeaconAdvancedSettings mEddystoneUIDAdvancedSettings;
    private BeaconAdvancedSettings mEddystoneURLAdvancedSettings;
    private BeaconAdvancedSettings mEddystoneTLMAdvancedSettings;
    private BeaconAdvancedSettings mSBeaconAdvancedSettings;
    private BeaconAdvancedSettings mSBeaconV1AdvancedSettings;
    private BeaconAdvancedSettings mMotionBeaconAdvancedSettings;
    private BeaconAdvancedSettings mLightBeaconAdvancedSettings;

    /**
     * Leaves every reference null and both ints 0; callers fill the instance through the setters.
     */
    public BeaconConfiguration() {

    }

    public IBeacon getIBeacon() {
        return mIBeacon;
    }

    public void setIBeacon(IBeacon mIBeacon) {
        this.mIBeacon = mIBeacon;
    }

    public BigInteger getSBeaconIdentifier() {
        return mSBeaconIdentifier;
    }

    public void setSBeaconIdentifier(BigInteger mSBeaconIdentifier) {
        this.mSBeaconIdentifier = mSBeaconIdentifier;
    }

    public EddystoneURLBeacon getEddystoneURLBeacon() {
        return mEddystoneURLBeacon;
    }

    public void setEddystoneURLBeacon(EddystoneURLBeacon mEddystoneURLBeacon) {
        this.mEddystoneURLBeacon = mEddystoneURLBeacon;
    }

    public EddystoneUIDBeacon getEddystoneUIDBeacon() {
        return mEddystoneUIDBeacon;
    }

    public void setEddystoneUIDBeacon(EddystoneUIDBeacon mEddystoneUIDBeacon) {
        this.mEddystoneUIDBeacon = mEddystoneUIDBeacon;
    }

    public BeaconGlobalSettings getGlobalSettings() {
        return mGlobalSettings;
    }

    public void setGlobalSettings(BeaconGlobalSettings mGlobalSettings) {
        this.mGlobalSettings = mGlobalSettings;
    }

    public int getParingRSSI() {
        return mParingRSSI;
    }

    public void setParingRSSI(int mParingRSSI) {
        this.mParingRSSI = mParingRSSI;
    }

    public int getSleepTimeout() {
        return mSleepTimeout;
    }

    public void setSleepTimeout(int mSleepTimeout) {
        this.mSleepTimeout = mSleepTimeout;
    }

    public BeaconAdvancedSettings getIBeaconAdvancedSettings() {
        return mIBeaconAdvancedSettings;
    }

    public void setIBeaconAdvancedSettings(BeaconAdvancedSettings mIBeaconAdvancedSettings) {
        this.mIBeaconAdvancedSettings = mIBeaconAdvancedSettings;
    }

    public BeaconAdvancedSettings getEddystoneUIDAdvancedSettings() {
        return mEddystoneUIDAdvancedSettings;
    }

    public void setEddystoneUIDAdvancedSettings(BeaconAdvancedSettings mEddystoneUIDAdvancedSettings) {
        this.mEddystoneUIDAdvancedSettings = mEddystoneUIDAdvancedSettings;
    }

    public BeaconAdvancedSettings getEddystoneURLAdvancedSettings() {
        return mEddystoneURLAdvancedSettings;
    }

    public void setEddystoneURLAdvancedSettings(BeaconAdvancedSettings mEddystoneURLAdvancedSettings) {
        this.mEddystoneURLAdvancedSettings = mEddystoneURLAdvancedSettings;
    }

    public BeaconAdvancedSettings getEddystoneTLMAdvancedSettings() {
        return mEddystoneTLMAdvancedSettings;
    }

    public void setEddystoneTLMAdvancedSettings(BeaconAdvancedSettings mEddystoneTLMAdvancedSettings) {
        this.mEddystoneTLMAdvancedSettings = mEddystoneTLMAdvancedSettings;
    }

    public BeaconAdvancedSettings getSBeaconAdvancedSettings() {
        return mSBeaconAdvancedSettings;
    }

    public void setSBeaconAdvancedSettings(BeaconAdvancedSettings mSBeaconAdvancedSettings) {
        this.mSBeaconAdvancedSettings = mSBeaconAdvancedSettings;
    }

    public BeaconAdvancedSettings getSBeaconV1AdvancedSettings() {
        return mSBeaconV1AdvancedSettings;
    }

    public void setSBeaconV1AdvancedSettings(BeaconAdvancedSettings mSBeaconV1AdvancedSettings) {
        this.mSBeaconV1AdvancedSettings = mSBeaconV1AdvancedSettings;
    }

    public BeaconAdvancedSettings getMotionBeaconAdvancedSettings() {
        return mMotionBeaconAdvancedSettings;
    }

    public void setMotionBeaconAdvancedSettings(BeaconAdvancedSettings mMotionBeaconAdvancedSettings) {
        this.mMotionBeaconAdvancedSettings = mMotionBeaconAdvancedSettings;
    }

    public BeaconAdvancedSettings getLightBeaconAdvancedSettings() {
        return mLightBeaconAdvancedSettings;
    }

    public void setLightBeaconAdvancedSettings(BeaconAdvancedSettings mLightBeaconAdvancedSettings) {
        this.mLightBeaconAdvancedSettings = mLightBeaconAdvancedSettings;
    }

    @Override
    public boolean equals(Object o) {
        // Checks the two ints first because they are cheapest, then each reference field with a
        // null-safe test: both null matches, one null fails, and otherwise the field's own equals
        // decides. Using instanceof rather than getClass lets an instance of a subclass compare
        // equal to a base instance holding the same values.
        if (this == o) return true;
        if (!(o instanceof BeaconConfiguration)) return false;

        BeaconConfiguration that = (BeaconConfiguration) o;

        if (getParingRSSI() != that.getParingRSSI()) return false;
        if (getSleepTimeout() != that.getSleepTimeout()) return false;
        if (getIBeacon() != null ? !getIBeacon().equals(that.getIBeacon()) : that.getIBeacon() != null)
            return false;
        // BigInteger equality is by numeric value, so two separately built identifiers holding the
        // same number match.
        if (getSBeaconIdentifier() != null ? !getSBeaconIdentifier().equals(that.getSBeaconIdentifier()) : that.getSBeaconIdentifier() != null)
            return false;
        if (getEddystoneURLBeacon() != null ? !getEddystoneURLBeacon().equals(that.getEddystoneURLBeacon()) : that.getEddystoneURLBeacon() != null)
            return false;
        if (getEddystoneUIDBeacon() != null ? !getEddystoneUIDBeacon().equals(that.getEddystoneUIDBeacon()) : that.getEddystoneUIDBeacon() != null)
            return false;
        if (getGlobalSettings() != null ? !getGlobalSettings().equals(that.getGlobalSettings()) : that.getGlobalSettings() != null)
            return false;
        if (getIBeaconAdvancedSettings() != null ? !getIBeaconAdvancedSettings().equals(that.getIBeaconAdvancedSettings()) : that.getIBeaconAdvancedSettings() != null)
            return false;
        if (getEddystoneUIDAdvancedSettings() != null ? !getEddystoneUIDAdvancedSettings().equals(that.getEddystoneUIDAdvancedSettings()) : that.getEddystoneUIDAdvancedSettings() != null)
            return false;
        if (getEddystoneURLAdvancedSettings() != null ? !getEddystoneURLAdvancedSettings().equals(that.getEddystoneURLAdvancedSettings()) : that.getEddystoneURLAdvancedSettings() != null)
            return false;
        if (getEddystoneTLMAdvancedSettings() != null ? !getEddystoneTLMAdvancedSettings().equals(that.getEddystoneTLMAdvancedSettings()) : that.getEddystoneTLMAdvancedSettings() != null)
            return false;
        if (getSBeaconAdvancedSettings() != null ? !getSBeaconAdvancedSettings().equals(that.getSBeaconAdvancedSettings()) : that.getSBeaconAdvancedSettings() != null)
            return false;
        if (getSBeaconV1AdvancedSettings() != null ? !getSBeaconV1AdvancedSettings().equals(that.getSBeaconV1AdvancedSettings()) : that.getSBeaconV1AdvancedSettings() != null)
            return false;
        if (getMotionBeaconAdvancedSettings() != null ? !getMotionBeaconAdvancedSettings().equals(that.getMotionBeaconAdvancedSettings()) : that.getMotionBeaconAdvancedSettings() != null)
            return false;
        // The last field's test is returned directly, so the result is true only when every
        // earlier check passed as well.
        return getLightBeaconAdvancedSettings() != null ? getLightBeaconAdvancedSettings().equals(that.getLightBeaconAdvancedSettings()) : that.getLightBeaconAdvancedSettings() == null;

    }

    @Override
    public int hashCode() {
        // Folds all fifteen fields into one int with the usual multiply-by-31 chain, in
        // declaration order, using 0 for a null. Because it reads the same fields that equals
        // compares, two equal objects always get equal hashes.
        int result = getIBeacon() != null ? getIBeacon().hashCode() : 0;
        result = 31 * result + (getSBeaconIdentifier() != null ? getSBeaconIdentifier().hashCode() : 0);
        result = 31 * result + (getEddystoneURLBeacon() != null ? getEddystoneURLBeacon().hashCode() : 0);
        result = 31 * result + (getEddystoneUIDBeacon() != null ? getEddystoneUIDBeacon().hashCode() : 0);
        result = 31 * result + (getGlobalSettings() != null ? getGlobalSettings().hashCode() : 0);
        // Example: a fresh instance hashes to 0. With only ParingRSSI set to -60, the result is
        // -60 here and -1860 after the next line. Each of the eight later steps multiplies by 31
        // again, so the int overflows and wraps, which Java allows without error.
        result = 31 * result + getParingRSSI();
        result = 31 * result + getSleepTimeout();
        result = 31 * result + (getIBeaconAdvancedSettings() != null ? getIBeaconAdvancedSettings().hashCode() : 0);
        result = 31 * result + (getEddystoneUIDAdvancedSettings() != null ? getEddystoneUIDAdvancedSettings().hashCode() : 0);
        result = 31 * result + (getEddystoneURLAdvancedSettings() != null ? getEddystoneURLAdvancedSettings().hashCode() : 0);
        result = 31 * result + (getEddystoneTLMAdvancedSettings() != null ? getEddystoneTLMAdvancedSettings().hashCode() : 0);
        result = 31 * result + (getSBeaconAdvancedSettings() != null ? getSBeaconAdvancedSettings().hashCode() : 0);
        result = 31 * result + (getSBeaconV1AdvancedSettings() != null ? getSBeaconV1AdvancedSettings().hashCode() : 0);
        result = 31 * result + (getMotionBeaconAdvancedSettings() != null ? getMotionBeaconAdvancedSettings().hashCode() : 0);
        result = 31 * result + (getLightBeaconAdvancedSettings() != null ? getLightBeaconAdvancedSettings().hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // A value of 0 tells Android that the flattened form carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor, field by field.
        // Adding, removing or reordering a line on only one side shifts every later read onto the
        // wrong data. Nested objects receive the same flags they were given.
        dest.writeParcelable(this.mIBeacon, flags);
        // The identifier goes through Java serialization because BigInteger does not implement
        // Parcelable; the constructor casts it back.
        dest.writeSerializable(this.mSBeaconIdentifier);
        dest.writeParcelable(this.mEddystoneURLBeacon, flags);
        dest.writeParcelable(this.mEddystoneUIDBeacon, flags);
        dest.writeParcelable(this.mGlobalSettings, flags);
        dest.writeInt(this.mParingRSSI);
        dest.writeInt(this.mSleepTimeout);
        dest.writeParcelable(this.mIBeaconAdvancedSettings, flags);
        dest.writeParcelable(this.mEddystoneUIDAdvancedSettings, flags);
        dest.writeParcelable(this.mEddystoneURLAdvancedSettings, flags);
        dest.writeParcelable(this.mEddystoneTLMAdvancedSettings, flags);
        dest.writeParcelable(this.mSBeaconAdvancedSettings, flags);
        dest.writeParcelable(this.mSBeaconV1AdvancedSettings, flags);
        dest.writeParcelable(this.mMotionBeaconAdvancedSettings, flags);
        dest.writeParcelable(this.mLightBeaconAdvancedSettings, flags);
    }

    /**
     * Rebuilds an instance from a parcel produced by writeToParcel; outside subclasses it is
     * reached only through CREATOR.
     */
    protected BeaconConfiguration(Parcel in) {
        // Each readParcelable is given the class loader of the field's type so the parcel can
        // instantiate that class. The eight advanced-settings reads all use the same loader and
        // differ only by position.
        this.mIBeacon = in.readParcelable(IBeacon.class.getClassLoader());
        // The cast expects the serialized value at this position to be a BigInteger or null; any
        // other object throws ClassCastException here.
        this.mSBeaconIdentifier = (BigInteger) in.readSerializable();
        this.mEddystoneURLBeacon = in.readParcelable(EddystoneURLBeacon.class.getClassLoader());
        this.mEddystoneUIDBeacon = in.readParcelable(EddystoneUIDBeacon.class.getClassLoader());
        this.mGlobalSettings = in.readParcelable(BeaconGlobalSettings.class.getClassLoader());
        this.mParingRSSI = in.readInt();
        this.mSleepTimeout = in.readInt();
        this.mIBeaconAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mEddystoneUIDAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mEddystoneURLAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mEddystoneTLMAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mSBeaconAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mSBeaconV1AdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mMotionBeaconAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
        this.mLightBeaconAdvancedSettings = in.readParcelable(BeaconAdvancedSettings.class.getClassLoader());
    }

    /**
     * Android finds this public static field by name when it rebuilds instances and arrays from a
     * parcel.
     */
    public static final Creator<BeaconConfiguration> CREATOR = new Creator<BeaconConfiguration>() {
        public BeaconConfiguration createFromParcel(Parcel source) {
            return new BeaconConfiguration(source);
        }

        // Returns an array of nulls of the requested size for the framework to fill.
        public BeaconConfiguration[] newArray(int size) {
            return new BeaconConfiguration[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field through each nested object's toString; a null field prints as null.
        return "BeaconConfiguration{" +
                "mIBeacon=" + mIBeacon +
                ", mSBeaconIdentifier=" + mSBeaconIdentifier +
                ", mEddystoneURLBeacon=" + mEddystoneURLBeacon +
                ", mEddystoneUIDBeacon=" + mEddystoneUIDBeacon +
                ", mGlobalSettings=" + mGlobalSettings +
                ", mParingRSSI=" + mParingRSSI +
                ", mSleepTimeout=" + mSleepTimeout +
                ", mIBeaconAdvancedSettings=" + mIBeaconAdvancedSettings +
                ", mEddystoneUIDAdvancedSettings=" + mEddystoneUIDAdvancedSettings +
                ", mEddystoneURLAdvancedSettings=" + mEddystoneURLAdvancedSettings +
                ", mEddystoneTLMAdvancedSettings=" + mEddystoneTLMAdvancedSettings +
                ", mSBeaconAdvancedSettings=" + mSBeaconAdvancedSettings +
                ", mSBeaconV1AdvancedSettings=" + mSBeaconV1AdvancedSettings +
                ", mMotionBeaconAdvancedSettings=" + mMotionBeaconAdvancedSettings +
                ", mLightBeaconAdvancedSettings=" + mLightBeaconAdvancedSettings +
                '}';
    }
}
