/*
 * Decodes an Eddystone URL frame from a scan record. One byte selects a scheme prefix, and each
 * later byte is either an expansion code looked up in a suffix table or a literal character. An
 * unknown scheme, an unknown code or an invalid URL leaves the URL unset instead of throwing.
 * Equality, hashing and the Parcel form extend the base class with the URL.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class EddystoneURLBeacon extends Beacon {

    private static final String TAG = EddystoneURLBeacon.class.getName();
    private URL mUrl;

    private static final String[] uriTypeStrings = {
            "http://www.",
            "https://www.",
            "http://",
            "https://",
            "urn:uuid:"
    };

    /**
     * A byte's value is its index here, so 0 expands to ".com/" and 13 to ".gov"; reordering the
     * array changes every decoded URL.
     */
    private static final String[] uriKeyStrings = {
            ".com/",
            ".org/",
            ".edu/",
            ".net/",
            ".info/",
            ".biz/",
            ".gov/",
            ".com",
            ".org",
            ".edu",
            ".net",
            ".info",
            ".biz",
            ".gov"
    };

    public URL getUrl() {
        return mUrl;
    }

    public void setUrl(URL url) {
        this.mUrl = url;
    }

    public EddystoneURLBeacon(byte[] scanRecord, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
        update(scanRecord);
    }

    public EddystoneURLBeacon(URL url) {
        this.mUrl = url;
    }

    private void update(byte[] data) {
        // Fewer than 14 bytes cannot reach the scheme byte at index 13, so the URL stays null.
        if (data == null || data.length < 14) {
            return;
        }

        byte urlLength = data[7];
        mTransmissionPower = data[12];
        byte uriType = data[13];

        // uriType is a signed byte, so values 0x80 and above read as negative and are rejected
        // here too.
        if (uriType < 0 || uriType >= uriTypeStrings.length) {
            // mUrl stays unset when the URL scheme code is unknown
            return;
        }

        String url = uriTypeStrings[uriType];
        int i = 14;
        // The loop stops before index 14 + urlLength - 6, capped at the array length. For
        // urlLength 10 in a 30-byte record, indices 14–17 are decoded, giving four URL bytes.
        int urlMaxLength = Math.min(14 + urlLength - 6, data.length);

        // bytes below 0x20 are expansion codes for common URL suffixes
        while (i < urlMaxLength) {
            if (data[i] >= 0 && data[i] < uriKeyStrings.length) {
                url += uriKeyStrings[data[i]];
            } else if (data[i] < 0x20) {
                // mUrl stays unset when a byte is not a known expansion code
                return;
            } else {
                // The remaining bytes, 0x20 to 0x7F, are appended as ASCII characters.
                url += (char) data[i];
            }
            i++;
        }

        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            // mUrl stays unset when the decoded URL is not valid
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EddystoneURLBeacon)) return false;
        if (!super.equals(o)) return false;

        EddystoneURLBeacon that = (EddystoneURLBeacon) o;

        return getUrl() != null ? getUrl().equals(that.getUrl()) : that.getUrl() == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
        return result;
    }

    @Override
    public String getTypeString() {
        return BeaconType.BEACON_TYPE_EDDYSTONE_URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The URL is written as a Serializable after the base fields, matching the read order in
        // the Parcel constructor.
        dest.writeSerializable(this.mUrl);
    }

    protected EddystoneURLBeacon(Parcel in) {
        super(in);
        this.mUrl = (URL) in.readSerializable();
    }

    public static final Parcelable.Creator<EddystoneURLBeacon> CREATOR = new Parcelable.Creator<EddystoneURLBeacon>() {
        @Override
        public EddystoneURLBeacon createFromParcel(Parcel source) {
            return new EddystoneURLBeacon(source);
        }

        @Override
        public EddystoneURLBeacon[] newArray(int size) {
            return new EddystoneURLBeacon[size];
        }
    };

    @Override
    public String toString() {
        return "EddystoneURLBeacon{" +
                "mUrl=" + mUrl +
                '}';
    }
}
