/*
 * Carries the choices made across the provisioning screens (beacon, template, location, device
 * coordinates, selfie URI and bulk identifier list) between fragments as one parcelable argument.
 * Each field is a plain nullable property with a getter and setter, and writeToParcel and the
 * Parcel constructor must handle the fields in the same order.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.Location;
import com.bratavio.sdk.cloud.Template;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ProvisioningProperties implements Parcelable {
    /**
     * Bundle key under which both fragments store and read this object in their arguments.
     */
    public static final String PROVISIONING_PROPERTIES = "ProvisioningProperties";

    /**
     * Reads in exactly the order writeToParcel writes, so adding or reordering a field must change
     * both, or later values are read as the wrong type.
     */
    protected ProvisioningProperties(Parcel in) {
        mBeacon = in.readParcelable(SBeacon.class.getClassLoader());
        mTemplate = in.readParcelable(Template.class.getClassLoader());
        mLocation = in.readParcelable(Location.class.getClassLoader());
        mDeviceLocation = in.readParcelable(LatLng.class.getClassLoader());
        mSelfieUri = in.readParcelable(Uri.class.getClassLoader());
        // A null list written by writeStringList comes back as null, which keeps the single-device
        // path selected after restoring.
        mBulkIdentifiers = in.createStringArrayList();
    }

    public static final Creator<ProvisioningProperties> CREATOR = new Creator<ProvisioningProperties>() {
        @Override
        public ProvisioningProperties createFromParcel(Parcel in) {
            return new ProvisioningProperties(in);
        }

        @Override
        public ProvisioningProperties[] newArray(int size) {
            return new ProvisioningProperties[size];
        }
    };

    private SBeacon mBeacon;

    public SBeacon getBeacon() {
        return mBeacon;
    }

    public void setBeacon(SBeacon beacon) {
        mBeacon = beacon;
    }

    private Template mTemplate;

    public Template getTemplate() {
        return mTemplate;
    }

    public void setTemplate(Template template) {
        mTemplate = template;
    }

    private Location mLocation;

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    private LatLng mDeviceLocation;

    public LatLng getDeviceLocation() {
        return mDeviceLocation;
    }

    public void setDeviceLocation(LatLng deviceLocation) {
        mDeviceLocation = deviceLocation;
    }

    private Uri mSelfieUri;

    public Uri getSelfieUri() {
        return mSelfieUri;
    }

    public void setSelfieUri(Uri selfieUri) {
        mSelfieUri = selfieUri;
    }

    /**
     * Non-null and non-empty selects bulk provisioning in ProvisioningFragment; a non-null empty
     * list still disables notes and tags there.
     */
    private ArrayList<String> mBulkIdentifiers;

    public ArrayList<String> getBulkIdentifiers() {
        return mBulkIdentifiers;
    }

    public void setBulkIdentifiers(ArrayList<String> bulkIdentifiers) {
        mBulkIdentifiers = bulkIdentifiers;
    }

    public ProvisioningProperties() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBeacon, flags);
        dest.writeParcelable(mTemplate, flags);
        dest.writeParcelable(mLocation, flags);
        dest.writeParcelable(mDeviceLocation, flags);
        dest.writeParcelable(mSelfieUri, flags);
        dest.writeStringList(mBulkIdentifiers);
    }
}
