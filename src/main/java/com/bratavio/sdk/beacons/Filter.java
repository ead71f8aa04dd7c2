/*
 * Holds optional beacon criteria and keeps only the beacons that match every criterion that is
 * set. filteredBeacon checks each non-null criterion in turn and returns false at the first
 * failure; a null criterion is skipped. Numeric criteria test a value against an inclusive Span,
 * and list criteria test membership. Criteria tied to one beacon kind reject every other kind. The
 * full set of criteria round-trips through a Parcel in a fixed field order.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.bratavio.sdk.constants.Distance;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filter implements Parcelable {
    /**
     * A list or span left null disables its criterion; a non-null but empty list rejects every
     * beacon, since nothing can be contained in it.
     */
    private List<BigInteger> mSBeaconIds;
    private List<ParcelUuid> mUUIDs;
    private List<byte[]> mEddystoneNamespaceIdentifiers;
    private List<byte[]> mEddystoneInstanceIdentifiers;
    private List<String> mURLs;
    private Span mRSSISpan;
    private Span mTemperatureCelsiusSpan;
    private Span mTemperatureFahrenheitSpan;
    private Span mBatteryVoltageSpan;
    private Span mBatteryPercentageSpan;
    /**
     * Compared by identity with the beacon's own Distance, so only an exact category match passes.
     */
    private Distance mDistance;

    /**
     * Keeps the input order and drops null entries, since filteredBeacon returns false for null;
     * the list passed in is not modified.
     */
    List<Beacon> filteredBeacons(List<Beacon> beacons) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon b : beacons) {
            if (filteredBeacon(b)) {
                result.add(b);
            }
        }
        return result;
    }

    /**
     * All set criteria combine with AND. With only an RSSI span of -80 to -50 and a URL list set,
     * an iBeacon at -60 passes the RSSI check but fails the URL check, because only
     * EddystoneURLBeacon instances can match URLs.
     */
    boolean filteredBeacon(Beacon beacon) {
        if (beacon == null) {
            return false;
        }
        if (getRSSISpan() != null) {
            if (!filteredBeaconWithRSSI(beacon)) {
                return false;
            }
        }
        if (getTemperatureCelsiusSpan() != null) {
            if (!filteredBeaconWithTemperature(beacon, 0)) {
                return false;
            }
        }
        if (getTemperatureFahrenheitSpan() != null) {
            if (!filteredBeaconWithTemperature(beacon, 1)) {
                return false;
            }
        }
        if (getBatteryVoltageSpan() != null) {
            if (!filteredBeaconWithBatteryVoltage(beacon)) {
                return false;
            }
        }
        if (getBatteryPercentageSpan() != null) {
            if (!filteredBeaconWithBatteryPercentage(beacon)) {
                return false;
            }
        }
        if (getDistance() != null) {
            if (!filteredBeaconWithDistance(beacon)) {
                return false;
            }
        }
        if (getSBeaconIds() != null) {
            if (!filteredBeaconWithSID(beacon)) {
                return false;
            }
        }
        if (getIBeaconUUIDs() != null) {
            if (!filteredBeaconWithUUID(beacon)) {
                return false;
            }
        }

        if (getURLs() != null) {
            if (!filteredBeaconWithURL(beacon)) {
                return false;
            }
        }

        if (getEddystoneNamespaceIdentifiers() != null) {
            if (!filterBeaconWithEddystoneNamespace(beacon)) {
                return false;
            }
        }

        if (getEddystoneInstanceIdentifiers() != null) {
            if (!filterBeaconWithEddystoneInstance(beacon)) {
                return false;
            }
        }
        return true;
    }

    private boolean filteredBeaconWithRSSI(Beacon beacon) {
        int rssi = beacon.getRSSI();
        return filteredBeaconWithSpan(rssi, mRSSISpan);
    }

    private boolean filteredBeaconWithTemperature(Beacon beacon, int scale) {
        // Only SBeacon carries a temperature here, so any other kind fails a temperature
        // criterion.
        if (!(beacon instanceof SBeacon)) {
            return false;
        }
        Temperature temperature = ((SBeacon) beacon).getTemperature();
        // Scale 0 means Celsius, matching the call made for the Celsius span; any other scale
        // reads Fahrenheit and uses the Fahrenheit span.
        double degrees = (scale == 0) ? temperature.degreesCelsius() : temperature.degreesFahrenheit();
        if (scale == 0) {
            return filteredBeaconWithSpan(degrees, getTemperatureCelsiusSpan());
        } else {
            return filteredBeaconWithSpan(degrees, getTemperatureFahrenheitSpan());
        }
    }

    private boolean filteredBeaconWithBatteryVoltage(Beacon beacon) {
        // As with temperature, voltage and percentage criteria pass only SBeacon instances.
        if (!(beacon instanceof SBeacon)) {
            return false;
        }
        double voltage = ((SBeacon) beacon).getBattery().getVoltage();
        return filteredBeaconWithSpan(voltage, getBatteryVoltageSpan());
    }

    private boolean filteredBeaconWithBatteryPercentage(Beacon beacon) {
        if (!(beacon instanceof SBeacon)) {
            return false;
        }
        double percent = ((SBeacon) beacon).getBattery().getEstimatedPercentRemaining();
        return filteredBeaconWithSpan(percent, getBatteryPercentageSpan());
    }

    private boolean filteredBeaconWithDistance(Beacon beacon) {
        // Enum constants are singletons, so == compares categories; a beacon whose distance is
        // null never matches a set Distance.
        return beacon.getDistance() == getDistance();
    }

    private boolean filteredBeaconWithSID(Beacon beacon) {
        if (beacon instanceof SBeacon) {
            BigInteger sid = ((SBeacon) beacon).getIdentifier();
            // List.contains uses BigInteger.equals, so an identifier matches by numeric value
            // rather than by instance.
            return getSBeaconIds().contains(sid);
        }
        return false;
    }

    private boolean filteredBeaconWithUUID(Beacon beacon) {
        if (beacon instanceof IBeacon) {
            ParcelUuid pUUID = ((IBeacon) beacon).getProximityUuid();
            // ParcelUuid equality compares the wrapped UUID, so a separately built ParcelUuid with
            // the same value matches.
            return getIBeaconUUIDs().contains(pUUID);
        }
        return false;
    }

    private boolean filteredBeaconWithURL(Beacon beacon) {
        EddystoneURLBeacon urlBeacon = null;
        if (beacon instanceof EddystoneURLBeacon) {
            urlBeacon = (EddystoneURLBeacon) beacon;
        } else {
            return false;
        }
        try {
            return getURLs().contains(urlBeacon.getUrl().toString());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean filterBeaconWithEddystoneInstance(Beacon beacon) {
        if (!(beacon instanceof EddystoneUIDBeacon)) {
            return false;
        }
        try {
            // Instance bytes are compared by content; a beacon whose identifier is null throws and
            // is rejected by the catch.
            return containsBytes(getEddystoneInstanceIdentifiers(), ((EddystoneUIDBeacon) beacon).getUid().getInstance());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean filterBeaconWithEddystoneNamespace(Beacon beacon) {
        if (!(beacon instanceof EddystoneUIDBeacon)) {
            return false;
        }
        try {
            // Same content comparison as for instances, applied to the namespace bytes.
            return containsBytes(getEddystoneNamespaceIdentifiers(), ((EddystoneUIDBeacon) beacon).getUid().getNamespace());
        } catch (Exception e) {
            return false;
        }
    }

    // compares array contents, since List.contains only matches the same array instance
    private boolean containsBytes(List<byte[]> list, byte[] bytes) {
        // Linear scan that returns false for an empty list.
        for (byte[] item : list) {
            if (Arrays.equals(item, bytes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive: with a span of -80 to -50, the values -80 and -50 pass while -81
     * fails.
     */
    private boolean filteredBeaconWithSpan(double value, Span span) {
        boolean aboveMin = value >= span.getMinimumValue();
        boolean belowMax = value <= span.getMaximumValue();
        return aboveMin && belowMax;
    }

    /**
     * Starts with every criterion null, so a new Filter accepts every non-null beacon.
     */
    public Filter() {
    }

    public List<BigInteger> getSBeaconIds() {
        return mSBeaconIds;
    }

    public void setSBeaconIds(List<BigInteger> SBeaconIds) {
        this.mSBeaconIds = SBeaconIds;
    }

    public List<ParcelUuid> getIBeaconUUIDs() {
        return mUUIDs;
    }

    public void setIBeaconUUIDs(List<ParcelUuid> UUIDs) {
        this.mUUIDs = UUIDs;
    }

    public List<byte[]> getEddystoneNamespaceIdentifiers() {
        return mEddystoneNamespaceIdentifiers;
    }

    public void setEddystoneNamespaceIdentifiers(List<byte[]> eddystoneNamespaceIdentifiers) {
        mEddystoneNamespaceIdentifiers = eddystoneNamespaceIdentifiers;
    }

    public List<byte[]> getEddystoneInstanceIdentifiers() {
        return mEddystoneInstanceIdentifiers;
    }

    public void setEddystoneInstanceIdentifiers(List<byte[]> eddystoneInstanceIdentifiers) {
        mEddystoneInstanceIdentifiers = eddystoneInstanceIdentifiers;
    }

    public List<String> getURLs() {
        return mURLs;
    }

    public void setURLs(List<String> URLs) {
        this.mURLs = URLs;
    }

    public Span getRSSISpan() {
        return mRSSISpan;
    }

    public void setRSSISpan(Span RSSISpan) {
        this.mRSSISpan = RSSISpan;
    }

    public Span getTemperatureCelsiusSpan() {
        return mTemperatureCelsiusSpan;
    }

    public void setTemperatureCelsiusSpan(Span temperatureCelsiusSpan) {
        this.mTemperatureCelsiusSpan = temperatureCelsiusSpan;
    }

    public Span getTemperatureFahrenheitSpan() {
        return mTemperatureFahrenheitSpan;
    }

    public void setTemperatureFahrenheitSpan(Span temperatureFahrenheitSpan) {
        this.mTemperatureFahrenheitSpan = temperatureFahrenheitSpan;
    }

    public Span getBatteryVoltageSpan() {
        return mBatteryVoltageSpan;
    }

    public void setBatteryVoltageSpan(Span batteryVoltageSpan) {
        this.mBatteryVoltageSpan = batteryVoltageSpan;
    }

    public Span getBatteryPercentageSpan() {
        return mBatteryPercentageSpan;
    }

    public void setBatteryPercentageSpan(Span batteryPercentageSpan) {
        this.mBatteryPercentageSpan = batteryPercentageSpan;
    }

    public Distance getDistance() {
        return mDistance;
    }

    public void setDistance(Distance distance) {
        this.mDistance = distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // BigInteger values and byte arrays go through writeList's generic value encoding, while
        // UUIDs and URL strings use typed writers. The Parcel constructor must read each field
        // with the matching reader, in this same order.
        dest.writeList(this.mSBeaconIds);
        dest.writeTypedList(this.mUUIDs);
        dest.writeList(this.mEddystoneNamespaceIdentifiers);
        dest.writeList(this.mEddystoneInstanceIdentifiers);
        dest.writeStringList(this.mURLs);
        dest.writeParcelable(this.mRSSISpan, flags);
        dest.writeParcelable(this.mTemperatureCelsiusSpan, flags);
        dest.writeParcelable(this.mTemperatureFahrenheitSpan, flags);
        dest.writeParcelable(this.mBatteryVoltageSpan, flags);
        dest.writeParcelable(this.mBatteryPercentageSpan, flags);
        // Distance is stored as its ordinal, with -1 for none, so reordering the Distance
        // constants changes what a parceled filter restores.
        dest.writeInt(this.mDistance == null ? -1 : this.mDistance.ordinal());
    }

    protected Filter(Parcel in) {
        // readArrayList returns null when a null list was written, so an unset criterion stays
        // unset after a round trip.
        this.mSBeaconIds = in.readArrayList(BigInteger.class.getClassLoader());
        this.mUUIDs = in.createTypedArrayList(ParcelUuid.CREATOR);
        this.mEddystoneNamespaceIdentifiers = in.readArrayList(byte[].class.getClassLoader());
        this.mEddystoneInstanceIdentifiers = in.readArrayList(byte[].class.getClassLoader());
        this.mURLs = in.createStringArrayList();
        this.mRSSISpan = in.readParcelable(Span.class.getClassLoader());
        this.mTemperatureCelsiusSpan = in.readParcelable(Span.class.getClassLoader());
        this.mTemperatureFahrenheitSpan = in.readParcelable(Span.class.getClassLoader());
        this.mBatteryVoltageSpan = in.readParcelable(Span.class.getClassLoader());
        this.mBatteryPercentageSpan = in.readParcelable(Span.class.getClassLoader());
        int tmpMDistance = in.readInt();
        // -1 maps back to null; any other value indexes Distance.values().
        this.mDistance = tmpMDistance == -1 ? null : Distance.values()[tmpMDistance];
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel source) {
            return new Filter(source);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
