/*
 * A beacon's configuration as the cloud stores it: which frames it sends (iBeacon, Eddystone UID,
 * Eddystone URL) with their values, and whether it keeps a data log. Read from the portal's JSON
 * under these field names.
 */
package com.bratavio.sdk.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson in BluzoneClient sets these fields by their names with no naming policy, so renaming a
 * field changes which JSON key fills it; with no setters, values come only from JSON, a Parcel, or
 * the defaults (false, 0, null) of the no-argument constructor.
 */
public class BeaconConfiguration implements Parcelable {
    private boolean iBeacon;
    private String iBeaconUuid;
    private int iBeaconMajor;
    private int iBeaconMinor;
    private boolean eddystoneUid;
    private String eddystoneUidNamespace;
    private String eddystoneUidInstance;
    private boolean eddystoneUrl;
    private String eddystoneUrlUrl;
    private boolean datalog;

    public BeaconConfiguration() {
    }

    /**
     * The UUID, major and minor are stored and parcelled whether or not this flag is set, so a
     * caller should check it before trusting them.
     */
    public boolean isIBeacon() {
        return iBeacon;
    }

    public String getiBeaconUuid() {
        return iBeaconUuid;
    }

    public int getiBeaconMajor() {
        return iBeaconMajor;
    }

    public int getiBeaconMinor() {
        return iBeaconMinor;
    }

    public boolean isEddystoneUid() {
        return eddystoneUid;
    }

    public String getEddystoneUidNamespace() {
        return eddystoneUidNamespace;
    }

    public String getEddystoneUidInstance() {
        return eddystoneUidInstance;
    }

    public boolean isEddystoneUrl() {
        return eddystoneUrl;
    }

    public String getEddystoneUrlUrl() {
        return eddystoneUrlUrl;
    }

    public boolean isDatalog() {
        return datalog;
    }

    /**
     * Nothing here is a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor below; adding,
     * removing or moving a field in only one of them shifts every later value. Each boolean goes
     * as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.iBeacon ? (byte) 1 : (byte) 0);
        dest.writeString(this.iBeaconUuid);
        dest.writeInt(this.iBeaconMajor);
        dest.writeInt(this.iBeaconMinor);
        dest.writeByte(this.eddystoneUid ? (byte) 1 : (byte) 0);
        dest.writeString(this.eddystoneUidNamespace);
        dest.writeString(this.eddystoneUidInstance);
        dest.writeByte(this.eddystoneUrl ? (byte) 1 : (byte) 0);
        dest.writeString(this.eddystoneUrlUrl);
        dest.writeByte(this.datalog ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the exact order writeToParcel wrote; any nonzero byte counts as true, and a null
     * string written with writeString comes back null.
     */
    protected BeaconConfiguration(Parcel in) {
        this.iBeacon = in.readByte() != 0;
        this.iBeaconUuid = in.readString();
        this.iBeaconMajor = in.readInt();
        this.iBeaconMinor = in.readInt();
        this.eddystoneUid = in.readByte() != 0;
        this.eddystoneUidNamespace = in.readString();
        this.eddystoneUidInstance = in.readString();
        this.eddystoneUrl = in.readByte() != 0;
        this.eddystoneUrlUrl = in.readString();
        this.datalog = in.readByte() != 0;
    }

    /**
     * Beacon rebuilds its configuration with readParcelable using this class's loader, which finds
     * and calls this static CREATOR.
     */
    public static final Creator<BeaconConfiguration> CREATOR = new Creator<BeaconConfiguration>() {
        @Override
        public BeaconConfiguration createFromParcel(Parcel source) {
            return new BeaconConfiguration(source);
        }

        @Override
        public BeaconConfiguration[] newArray(int size) {
            return new BeaconConfiguration[size];
        }
    };
}
