/*
 * Models a Blufi device as a subclass of Device, with nested value types for a keyed scan data
 * map, a sleep cycle, a scan mode, a sleep schedule with its timeframes, and device statistics.
 * Blufi and every nested type follow Android's Parcelable pattern: a protected constructor reads
 * fields from a Parcel in exactly the order writeToParcel writes them, and a static CREATOR builds
 * instances and arrays. Blufi embeds the nested types with writeParcelable or writeTypedList, so
 * each child's field order becomes part of the parent's byte stream. refresh fetches the device
 * again through getBlufi, and save goes through saveBlufi. Both merge the returned copy into the
 * current instance through updateProperties, then report that same instance to the caller.
 */
package com.bratavio.sdk.cloud;

import android.os.Parcel;
import android.os.Parcelable;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field is a boxed type, so a value that is absent stays null instead of becoming zero or
 * false. The parcel code writes these fields with writeValue, which stores a type tag, so a null
 * survives a round trip. Outside the Parcel constructor, this class assigns fields only through
 * its three setters. updateProperties uses two of those setters.
 */
public class Blufi extends Device {
    /**
     * Altitude is a Float, while the other asset-track values are Double. The Parcel constructor
     * casts each readValue result to the exact boxed type that was written. If a field's type
     * changes, the cast and the written value must change together, or the cast throws
     * ClassCastException.
     */
    private Float assetTrackAltitude;
    private Double assetTrackLatitude;
    private Double assetTrackLongitude;
    private Double assetTrackRssiOffset;
    private String autoLocationName;
    private Boolean batteryBlufi;
    private String batteryBlufiAntenna;
    private String bleMac;
    private Long blufiTemplateId;
    private String blufiTemplateName;
    /**
     * The box, human and metal calibrations each keep an offset, a scale and a variance, each
     * paired with an Original counterpart. A default offset, scale and variance sit alongside
     * them. Each of these travels through the parcel as its own tagged value, and no code in this
     * class derives one from another.
     */
    private Double boxCalibrationOffset;
    private Double boxCalibrationOffsetOriginal;
    private Double boxCalibrationScale;
    private Double boxCalibrationScaleOriginal;
    private Double boxCalibrationVariance;
    private Double boxCalibrationVarianceOriginal;
    private String cloudAddress;
    private String configData;
    private Integer configVersion;
    private Double defaultOffset;
    private Double defaultScale;
    private Double defaultVariance;
    private Boolean deviceJobsEnabled;
    private String dnsAddress;
    private Long edgeDeviceId;
    private String gwAddress;
    private Double humanCalibrationOffset;
    private Double humanCalibrationOffsetOriginal;
    private Double humanCalibrationScale;
    private Double humanCalibrationScaleOriginal;
    private Double humanCalibrationVariance;
    private Double humanCalibrationVarianceOriginal;
    private String ipAddress;
    /**
     * jobScanMode and scanMode share the SystemScanMode type but are written as separate
     * parcelables. Each may be null, and they may hold different modes.
     */
    private SystemScanMode jobScanMode;
    /**
     * Starts as an empty list, so getLocations returns a non-null list on an instance built with
     * the no-argument constructor. The Parcel constructor replaces this list with the one that
     * createTypedArrayList builds.
     */
    private List<Location> locations = new ArrayList<>();
    private Double metalCalibrationOffset;
    private Double metalCalibrationOffsetOriginal;
    private Double metalCalibrationScale;
    private Double metalCalibrationScaleOriginal;
    private Double metalCalibrationVariance;
    private Double metalCalibrationVarianceOriginal;
    private Boolean rxGainEnabled;
    /**
     * scanData holds a single ScanData. scanDataMap wraps a string-keyed map of ScanData values
     * together with a device id. Both go through writeParcelable, so each can be null
     * independently.
     */
    private ScanData scanData;
    private BlufiScanData scanDataMap;
    private SystemScanMode scanMode;
    private String sid128;
    private String sid64;
    private BlufiSleepCycle sleepCycle;
    private BlufiSleepSchedule sleepSchedule;
    private BlufiStat stat;
    private Boolean streamProduceEnabled;
    private Long virtualDeviceId;
    private String websocketSessionHostname;
    private String websocketSessionId;
    private Integer wifiFirmwareRev;
    private String wifiSsid;
    private String wifiTemplateSecurityType;
    /**
     * Each getter returns the stored field as it is, so null means the value was never set or
     * arrived as null. Check boxed results for null before unboxing them into a primitive, or a
     * NullPointerException follows.
     */
    public Float getAssetTrackAltitude() {
        return assetTrackAltitude;
    }
    /**
     * updateProperties calls setWifiSsid and setWifiTemplateSecurityType to copy values from a
     * fetched or saved copy. Both store the value without any check, null included.
     */
    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }
    public void setWifiTemplateSecurityType(String wifiTemplateSecurityType) {
        this.wifiTemplateSecurityType = wifiTemplateSecurityType;
    }

    public Double getAssetTrackLatitude() {
        return assetTrackLatitude;
    }
    public Double getAssetTrackLongitude() {
        return assetTrackLongitude;
    }
    public Double getAssetTrackRssiOffset() {
        return assetTrackRssiOffset;
    }
    public String getAutoLocationName() {
        return autoLocationName;
    }
    public Boolean getBatteryBlufi() {
        return batteryBlufi;
    }
    public String getBatteryBlufiAntenna() {
        return batteryBlufiAntenna;
    }
    public String getBleMac() {
        return bleMac;
    }
    public Long getBlufiTemplateId() {
        return blufiTemplateId;
    }
    public String getBlufiTemplateName() {
        return blufiTemplateName;
    }
    public Double getBoxCalibrationOffset() {
        return boxCalibrationOffset;
    }
    public Double getBoxCalibrationOffsetOriginal() { return boxCalibrationOffsetOriginal; }
    public Double getBoxCalibrationScale() {
        return boxCalibrationScale;
    }
    public Double getBoxCalibrationScaleOriginal() {
        return boxCalibrationScaleOriginal;
    }
    public Double getBoxCalibrationVariance() {
        return boxCalibrationVariance;
    }
    public Double getBoxCalibrationVarianceOriginal() {
        return boxCalibrationVarianceOriginal;
    }
    public String getCloudAddress() { return cloudAddress; }
    public String getConfigData() { return configData; }
    public Integer getConfigVersion() { return configVersion; }
    public Double getDefaultOffset() {
        return defaultOffset;
    }
    public Double getDefaultScale() {
        return defaultScale;
    }
    public Double getDefaultVariance() {
        return defaultVariance;
    }
    public Boolean getDeviceJobsEnabled() { return deviceJobsEnabled; }
    public String getDnsAddress() { return dnsAddress; }
    public Long getEdgeDeviceId() { return edgeDeviceId; }
    public String getGwAddress() {
        return gwAddress;
    }
    public Double getHumanCalibrationOffset() {
        return humanCalibrationOffset;
    }
    public Double getHumanCalibrationOffsetOriginal() { return humanCalibrationOffsetOriginal; }
    public Double getHumanCalibrationScale() {
        return humanCalibrationScale;
    }
    public Double getHumanCalibrationScaleOriginal() {
        return humanCalibrationScaleOriginal;
    }
    public Double getHumanCalibrationVariance() {
        return humanCalibrationVariance;
    }
    public Double getHumanCalibrationVarianceOriginal() {
        return humanCalibrationVarianceOriginal;
    }
    public SystemScanMode getJobScanMode() { return jobScanMode; }
    /**
     * Returns the live list, not a copy. Adding or removing elements through it changes this
     * object and what the next writeToParcel writes.
     */
    public List<Location> getLocations() { return locations; }
    public Double getMetalCalibrationOffset() {
        return metalCalibrationOffset;
    }
    public Double getMetalCalibrationOffsetOriginal() { return metalCalibrationOffsetOriginal; }
    public Double getMetalCalibrationScale() {
        return metalCalibrationScale;
    }
    public Double getMetalCalibrationScaleOriginal() {
        return metalCalibrationScaleOriginal;
    }
    public Double getMetalCalibrationVariance() {
        return metalCalibrationVariance;
    }
    public Double getMetalCalibrationVarianceOriginal() { return metalCalibrationVarianceOriginal; }
    public Boolean getRxGainEnabled() { return rxGainEnabled; }
    public ScanData getScanData() {
        return scanData;
    }
    /**
     * Returns the wrapper object itself. Its getData hands out its live map, so edits made through
     * that map also reach this Blufi's parcel output.
     */
    public BlufiScanData getScanDataMap() {
        return scanDataMap;
    }
    public SystemScanMode getScanMode() { return scanMode; }
    public String getSid128() {
        return sid128;
    }
    public BlufiSleepCycle getSleepCycle() {
        return sleepCycle;
    }
    public BlufiSleepSchedule getSleepSchedule() {
        return sleepSchedule;
    }
    public BlufiStat getStat() {
        return stat;
    }
    public Boolean getStreamProduceEnabled() { return streamProduceEnabled; }
    public Long getVirtualDeviceId() {
        return virtualDeviceId;
    }
    public String getWebsocketSessionHostname() {
        return websocketSessionHostname;
    }
    public String getWebsocketSessionId() {
        return websocketSessionId;
    }
    public Integer getWifiFirmwareRev() {
        return wifiFirmwareRev;
    }
    /**
     * Within this class, wifiTemplateSsid and wsEndpoint are assigned only by the Parcel
     * constructor. Neither has a setter, and updateProperties does not copy them.
     */
    public String getWifiTemplateSsid() {
        return wifiTemplateSsid;
    }
    public String getWsEndpoint() {
        return wsEndpoint;
    }
    public String getSid64() {
        return sid64;
    }
    public String getWifiSsid() {
        return wifiSsid;
    }
    public String getWifiTemplateSecurityType() {
        return wifiTemplateSecurityType;
    }

    /**
     * The class has a setter for ipAddress, but updateProperties does not copy it. A refresh or
     * save therefore leaves this class's ipAddress as it was.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Static lookup by device id that forwards directly to Device.getBlufi with the same callback.
     * refresh reaches the server copy through this method.
     */
    public static void getBlufi(String deviceId, BlufiCallback completion) {
        Device.getBlufi(deviceId, completion);
    }
    /**
     * Result callback shared by fetch and save. refresh and save treat a null error as success and
     * read the Blufi argument only in that case. On failure they ignore the Blufi argument and
     * pass the error on.
     */
    public interface BlufiCallback {
        public void onComplete(Blufi blufi, Error error);
    }

    /**
     * Declaration order does not set parcel order; the read and write sequences do. These two
     * fields are the last items in both sequences.
     */
    private String wifiTemplateSsid;
    private String wsEndpoint;
    /**
     * Leaves every Blufi field at its initializer: null for the boxed values and an empty list for
     * locations.
     */
    public Blufi() {}
    /**
     * Rebuilds a Blufi from a parcel produced by writeToParcel. super(in) must run first, because
     * writeToParcel writes the Device part before any Blufi field. Every read below mirrors a
     * write one for one and in the same position. To add a field, insert a read here and a write
     * there at the same place, using the matching pair: readValue with writeValue, readString with
     * writeString, readParcelable with writeParcelable, createTypedArrayList with writeTypedList.
     * A single mismatch shifts every later read, which gives wrong values or a ClassCastException.
     */
    protected Blufi(Parcel in) {
        super(in);
        // readValue returns the boxed object that writeValue stored, or null when null was stored,
        // so the cast to Float works in both cases. For boxed primitives the class loader argument
        // is not needed to decode the value.
        assetTrackAltitude = (Float) in.readValue(Float.class.getClassLoader());
        assetTrackLatitude = (Double) in.readValue(Double.class.getClassLoader());
        assetTrackLongitude = (Double) in.readValue(Double.class.getClassLoader());
        assetTrackRssiOffset = (Double) in.readValue(Double.class.getClassLoader());
        // readString pairs with writeString and returns null when null was written.
        autoLocationName = in.readString();
        batteryBlufi = (Boolean) in.readValue(Boolean.class.getClassLoader());
        batteryBlufiAntenna = in.readString();
        bleMac = in.readString();
        blufiTemplateId = (Long) in.readValue(Long.class.getClassLoader());
        blufiTemplateName = in.readString();
        boxCalibrationOffset = (Double) in.readValue(Double.class.getClassLoader());
        boxCalibrationOffsetOriginal = (Double) in.readValue(Double.class.getClassLoader());
        boxCalibrationScale = (Double) in.readValue(Double.class.getClassLoader());
        boxCalibrationScaleOriginal = (Double) in.readValue(Double.class.getClassLoader());
        boxCalibrationVariance = (Double) in.readValue(Double.class.getClassLoader());
        boxCalibrationVarianceOriginal = (Double) in.readValue(Double.class.getClassLoader());
        cloudAddress = in.readString();
        configData = in.readString();
        configVersion = (Integer) in.readValue(Integer.class.getClassLoader());
        defaultOffset = (Double) in.readValue(Double.class.getClassLoader());
        defaultScale = (Double) in.readValue(Double.class.getClassLoader());
        defaultVariance = (Double) in.readValue(Double.class.getClassLoader());
        deviceJobsEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        dnsAddress = in.readString();
        edgeDeviceId = (Long) in.readValue(Long.class.getClassLoader());
        gwAddress = in.readString();
        humanCalibrationOffset = (Double) in.readValue(Double.class.getClassLoader());
        humanCalibrationOffsetOriginal = (Double) in.readValue(Double.class.getClassLoader());
        humanCalibrationScale = (Double) in.readValue(Double.class.getClassLoader());
        humanCalibrationScaleOriginal = (Double) in.readValue(Double.class.getClassLoader());
        humanCalibrationVariance = (Double) in.readValue(Double.class.getClassLoader());
        humanCalibrationVarianceOriginal = (Double) in.readValue(Double.class.getClassLoader());
        ipAddress = in.readString();
        // readParcelable reads the class name that writeParcelable stored and uses the given
        // loader to find that class's CREATOR. A null written at this position reads back as null.
        jobScanMode = in.readParcelable(SystemScanMode.class.getClassLoader());
        // createTypedArrayList reads an element count, then builds each element with
        // Location.CREATOR. It must line up with writeTypedList(locations) in writeToParcel.
        locations = in.createTypedArrayList(Location.CREATOR);
        metalCalibrationOffset = (Double) in.readValue(Double.class.getClassLoader());
        metalCalibrationOffsetOriginal = (Double) in.readValue(Double.class.getClassLoader());
        metalCalibrationScale = (Double) in.readValue(Double.class.getClassLoader());
        metalCalibrationScaleOriginal = (Double) in.readValue(Double.class.getClassLoader());
        metalCalibrationVariance = (Double) in.readValue(Double.class.getClassLoader());
        metalCalibrationVarianceOriginal = (Double) in.readValue(Double.class.getClassLoader());
        rxGainEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        scanData = in.readParcelable(ScanData.class.getClassLoader());
        // Hands off to BlufiScanData's Parcel constructor, which reads its entry count, its
        // entries and its device id before control returns for the next read here.
        scanDataMap = in.readParcelable(BlufiScanData.class.getClassLoader());
        scanMode = in.readParcelable(SystemScanMode.class.getClassLoader());
        sid128 = in.readString();
        sid64 = in.readString();
        sleepCycle = in.readParcelable(BlufiSleepCycle.class.getClassLoader());
        sleepSchedule = in.readParcelable(BlufiSleepSchedule.class.getClassLoader());
        // stat and the two sleep objects are read with their own CREATORs through readParcelable.
        // Each nested constructor therefore has to read exactly what its writeToParcel wrote, or
        // the reads of streamProduceEnabled and everything after it go wrong.
        stat = in.readParcelable(BlufiStat.class.getClassLoader());
        streamProduceEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        virtualDeviceId = (Long) in.readValue(Long.class.getClassLoader());
        websocketSessionHostname = in.readString();
        websocketSessionId = in.readString();
        wifiFirmwareRev = (Integer) in.readValue(Integer.class.getClassLoader());
        wifiSsid = in.readString();
        wifiTemplateSecurityType = in.readString();
        wifiTemplateSsid = in.readString();
        wsEndpoint = in.readString();
    }
    /**
     * Merges a freshly fetched or saved copy into this instance. Device.updateProperties handles
     * the inherited part first, then this method copies wifiSsid and wifiTemplateSecurityType. The
     * argument must be a Blufi, because the cast throws ClassCastException for any other Device
     * subclass. This method does not copy the other Blufi fields, such as calibration values, scan
     * modes, stats or locations.
     */
    protected void updateProperties(Device device) {
        super.updateProperties(device);
        Blufi blufi = (Blufi) device;
        this.setWifiSsid(blufi.getWifiSsid());
        this.setWifiTemplateSecurityType(blufi.getWifiTemplateSecurityType());
    }
    /**
     * Fetches the device again by its id. On success it merges the result into this object with
     * updateProperties and reports this same instance, not the fetched one, so references the
     * caller already holds see the update. On failure the callback gets null and the error, and
     * updateProperties is not called.
     */
    @Override
    public void refresh(final DeviceCompletion callback) {
        Blufi.getBlufi(this.getDeviceId(), new BlufiCallback() {
            @Override
            public void onComplete(Blufi updated, Error error) {
                // A null error alone marks success.
                if(error == null) {
                    updateProperties(updated);
                    // Blufi.this is required because a plain this inside the anonymous class would
                    // refer to the BlufiCallback, not the device.
                    callback.onComplete(Blufi.this, null);
                } else {
                    // The failure path passes null as the device so that callers cannot mistake a
                    // stale instance for a refreshed one.
                    callback.onComplete(null, error);
                }
            }
        });
    }
    /**
     * Passes a callback to saveBlufi. When saveBlufi reports back, a successful result is merged
     * with updateProperties exactly as in refresh, and this instance is handed to the caller. An
     * error is passed through with a null device.
     */
    @Override
    public void save(final DeviceCompletion callback) {
        saveBlufi(new BlufiCallback() {
            @Override
            public void onComplete(Blufi saved, Error error) {
                if(error == null) {
                    // Merging the saved copy keeps this object in step with the values the save
                    // returned, limited to what updateProperties copies.
                    updateProperties(saved);
                    callback.onComplete(Blufi.this, null);
                } else {
                    callback.onComplete(null, error);
                }
            }
        });
    }
    /**
     * Writes the Device part first through super, then every Blufi field in the fixed order that
     * the Parcel constructor reads them. writeValue carries boxed numbers and booleans with a type
     * tag so nulls survive. writeString carries strings, writeParcelable carries nested single
     * objects, and writeTypedList carries locations. flags are passed unchanged to each nested
     * parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(assetTrackAltitude);
        dest.writeValue(assetTrackLatitude);
        dest.writeValue(assetTrackLongitude);
        dest.writeValue(assetTrackRssiOffset);
        dest.writeString(autoLocationName);
        dest.writeValue(batteryBlufi);
        dest.writeString(batteryBlufiAntenna);
        dest.writeString(bleMac);
        dest.writeValue(blufiTemplateId);
        dest.writeString(blufiTemplateName);
        dest.writeValue(boxCalibrationOffset);
        dest.writeValue(boxCalibrationOffsetOriginal);
        dest.writeValue(boxCalibrationScale);
        dest.writeValue(boxCalibrationScaleOriginal);
        dest.writeValue(boxCalibrationVariance);
        dest.writeValue(boxCalibrationVarianceOriginal);
        dest.writeString(cloudAddress);
        dest.writeString(configData);
        dest.writeValue(configVersion);
        dest.writeValue(defaultOffset);
        dest.writeValue(defaultScale);
        dest.writeValue(defaultVariance);
        dest.writeValue(deviceJobsEnabled);
        dest.writeString(dnsAddress);
        dest.writeValue(edgeDeviceId);
        dest.writeString(gwAddress);
        dest.writeValue(humanCalibrationOffset);
        dest.writeValue(humanCalibrationOffsetOriginal);
        dest.writeValue(humanCalibrationScale);
        dest.writeValue(humanCalibrationScaleOriginal);
        dest.writeValue(humanCalibrationVariance);
        dest.writeValue(humanCalibrationVarianceOriginal);
        dest.writeString(ipAddress);
        dest.writeParcelable(jobScanMode, flags);
        // Writes the element count, then each Location through its own writeToParcel. This is the
        // layout createTypedArrayList expects on the read side.
        dest.writeTypedList(locations);
        dest.writeValue(metalCalibrationOffset);
        dest.writeValue(metalCalibrationOffsetOriginal);
        dest.writeValue(metalCalibrationScale);
        dest.writeValue(metalCalibrationScaleOriginal);
        dest.writeValue(metalCalibrationVariance);
        dest.writeValue(metalCalibrationVarianceOriginal);
        dest.writeValue(rxGainEnabled);
        dest.writeParcelable(scanData, flags);
        // The wrapper writes its own entry count, its entries and its device id here. That whole
        // block sits between scanData and scanMode in the stream.
        dest.writeParcelable(scanDataMap, flags);
        dest.writeParcelable(scanMode, flags);
        dest.writeString(sid128);
        dest.writeString(sid64);
        dest.writeParcelable(sleepCycle, flags);
        dest.writeParcelable(sleepSchedule, flags);
        dest.writeParcelable(stat, flags);
        dest.writeValue(streamProduceEnabled);
        dest.writeValue(virtualDeviceId);
        dest.writeString(websocketSessionHostname);
        dest.writeString(websocketSessionId);
        dest.writeValue(wifiFirmwareRev);
        dest.writeString(wifiSsid);
        dest.writeString(wifiTemplateSecurityType);
        dest.writeString(wifiTemplateSsid);
        dest.writeString(wsEndpoint);
    }

    /**
     * Android finds the unparceling code through a public static field named CREATOR. Reading a
     * Blufi therefore calls new Blufi(in), and newArray only allocates an array of nulls of the
     * requested size.
     */
    public static final Creator<Blufi> CREATOR = new Creator<Blufi>() {
        @Override
        public Blufi createFromParcel(Parcel in) {
            return new Blufi(in);
        }

        @Override
        public Blufi[] newArray(int size) {
            return new Blufi[size];
        }
    };

    /**
     * Lists only the fields declared in Blufi, not those inherited from Device. Nested objects and
     * the locations list appear through their own toString.
     */
    @Override
    public String toString() {
        return "Blufi{" +
                "assetTrackAltitude=" + assetTrackAltitude +
                ", assetTrackLatitude=" + assetTrackLatitude +
                ", assetTrackLongitude=" + assetTrackLongitude +
                ", assetTrackRssiOffset=" + assetTrackRssiOffset +
                ", autoLocationName='" + autoLocationName + '\'' +
                ", batteryBlufi=" + batteryBlufi +
                ", batteryBlufiAntenna=" + batteryBlufiAntenna +
                ", bleMac='" + bleMac + '\'' +
                ", blufiTemplateId=" + blufiTemplateId +
                ", blufiTemplateName='" + blufiTemplateName + '\'' +
                ", boxCalibrationOffset=" + boxCalibrationOffset +
                ", boxCalibrationOffsetOriginal=" + boxCalibrationOffsetOriginal +
                ", boxCalibrationScale=" + boxCalibrationScale +
                ", boxCalibrationScaleOriginal=" + boxCalibrationScaleOriginal +
                ", boxCalibrationVariance=" + boxCalibrationVariance +
                ", boxCalibrationVarianceOriginal=" + boxCalibrationVarianceOriginal +
                ", cloudAddress='" + cloudAddress + '\'' +
                ", configData='" + configData + '\'' +
                ", configVersion=" + configVersion +
                ", defaultOffset=" + defaultOffset +
                ", defaultScale=" + defaultScale +
                ", defaultVariance=" + defaultVariance +
                ", deviceJobsEnabled=" + deviceJobsEnabled +
                ", dnsAddress='" + dnsAddress + '\'' +
                ", edgeDeviceId=" + edgeDeviceId +
                ", gwAddress='" + gwAddress + '\'' +
                ", humanCalibrationOffset=" + humanCalibrationOffset +
                ", humanCalibrationOffsetOriginal=" + humanCalibrationOffsetOriginal +
                ", humanCalibrationScale=" + humanCalibrationScale +
                ", humanCalibrationScaleOriginal=" + humanCalibrationScaleOriginal +
                ", humanCalibrationVariance=" + humanCalibrationVariance +
                ", humanCalibrationVarianceOriginal=" + humanCalibrationVarianceOriginal +
                ", ipAddress='" + ipAddress + '\'' +
                ", jobScanMode=" + jobScanMode +
                ", locations=" + locations +
                ", metalCalibrationOffset=" + metalCalibrationOffset +
                ", metalCalibrationOffsetOriginal=" + metalCalibrationOffsetOriginal +
                ", metalCalibrationScale=" + metalCalibrationScale +
                ", metalCalibrationScaleOriginal=" + metalCalibrationScaleOriginal +
                ", metalCalibrationVariance=" + metalCalibrationVariance +
                ", metalCalibrationVarianceOriginal=" + metalCalibrationVarianceOriginal +
                ", rxGainEnabled=" + rxGainEnabled +
                ", scanData=" + scanData +
                ", scanDataMap=" + scanDataMap +
                ", scanMode=" + scanMode +
                ", sid128='" + sid128 + '\'' +
                ", sid64='" + sid64 + '\'' +
                ", sleepCycle=" + sleepCycle +
                ", sleepSchedule=" + sleepSchedule +
                ", stat=" + stat +
                ", streamProduceEnabled=" + streamProduceEnabled +
                ", virtualDeviceId=" + virtualDeviceId +
                ", websocketSessionHostname='" + websocketSessionHostname + '\'' +
                ", websocketSessionId='" + websocketSessionId + '\'' +
                ", wifiFirmwareRev=" + wifiFirmwareRev +
                ", wifiSsid='" + wifiSsid + '\'' +
                ", wifiTemplateSecurityType='" + wifiTemplateSecurityType + '\'' +
                ", wifiTemplateSsid='" + wifiTemplateSsid + '\'' +
                ", wsEndpoint='" + wsEndpoint + '\'' +
                '}';
    }

    /**
     * Returns 0, which means the flattened form contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Pairs a string-keyed map of ScanData with a device id. The map is written by hand as an int
     * count followed by key and value pairs, with the device id after the last entry.
     */
    public static class BlufiScanData implements Parcelable {
        /**
         * Starts as an empty map, and the Parcel constructor replaces it with a new one.
         * writeToParcel calls data.size(), so data must not be null when the object is written.
         */
        private Map<String, ScanData> data = new HashMap<>();
        private Long deviceId;
        public Map<String, ScanData> getData() {
            return data;
        }
        public Long getDeviceId() {
            return deviceId;
        }
        public BlufiScanData() {}
        /**
         * Reads the entry count first, then that many key and value pairs. Example: for the map
         * {"a": s1, "b": s2} with deviceId 7, the stream is 2, "a", s1, "b", s2, then a tagged 7.
         * The loop runs for i = 0 and i = 1 and puts both entries back. new HashMap(dataSize) only
         * presizes the map, and a negative count makes that constructor throw
         * IllegalArgumentException.
         */
        protected BlufiScanData(Parcel in) {
            int dataSize = in.readInt();
            this.data = new HashMap<>(dataSize);
            for (int i = 0; i < dataSize; i++) {
                String key = in.readString();
                // Each value is read with readParcelable, so a null ScanData that was written
                // comes back as a null map value under its key.
                ScanData value = in.readParcelable(ScanData.class.getClassLoader());
                this.data.put(key, value);
            }
            // deviceId is read after the loop because it is written after every entry. Reading it
            // earlier would consume the bytes of the first key.
            deviceId = (Long) in.readValue(Long.class.getClassLoader());
        }
        /**
         * HashMap iteration order is unspecified. The reader rebuilds a string-keyed map, so the
         * order does not matter, and because keys are unique the rebuilt map has as many entries
         * as were written. The count goes first so the reader knows how many pairs to consume.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(data.size());
            for (Map.Entry<String, ScanData> entry : data.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
            dest.writeValue(deviceId);
        }

        /**
         * Android uses this CREATOR when a Blufi reads its scanDataMap with readParcelable.
         */
        public static final Creator<BlufiScanData> CREATOR = new Creator<BlufiScanData>() {
            @Override
            public BlufiScanData createFromParcel(Parcel in) {
                return new BlufiScanData(in);
            }

            @Override
            public BlufiScanData[] newArray(int size) {
                return new BlufiScanData[size];
            }
        };

        @Override
        public String toString() {
            return "BlufiScanData{" +
                    "data=" + data +
                    ", deviceId=" + deviceId +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Holds a sleep cycle's id, name, project id, timestamps and its sleep and wake durations as
     * Integer seconds. The fields have getters only, so this class sets them only in its Parcel
     * constructor.
     */
    public static class BlufiSleepCycle implements Parcelable{
        private Long blufiSleepCycleId;
        private Long dateCreated;
        private Long dateUpdated;
        private String name;
        private Long projectId;
        private Integer sleepTimeSeconds;
        private Integer wakeTimeSeconds;

        public Long getBlufiSleepCycleId() {
            return blufiSleepCycleId;
        }
        public Long getDateCreated() {
            return dateCreated;
        }
        public Long getDateUpdated() {
            return dateUpdated;
        }
        public String getName() {
            return name;
        }
        public Long getProjectId() {
            return projectId;
        }
        public Integer getSleepTimeSeconds() {
            return sleepTimeSeconds;
        }
        public Integer getWakeTimeSeconds() {
            return wakeTimeSeconds;
        }
        public BlufiSleepCycle() {}
        /**
         * Mirrors writeToParcel item for item. name is the only string and uses readString; the
         * other fields are tagged values that may be null.
         */
        protected BlufiSleepCycle(Parcel in) {
            blufiSleepCycleId = (Long) in.readValue(Long.class.getClassLoader());
            dateCreated = (Long) in.readValue(Long.class.getClassLoader());
            dateUpdated = (Long) in.readValue(Long.class.getClassLoader());
            name = in.readString();
            projectId = (Long) in.readValue(Long.class.getClassLoader());
            sleepTimeSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
            wakeTimeSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(blufiSleepCycleId);
            dest.writeValue(dateCreated);
            dest.writeValue(dateUpdated);
            dest.writeString(name);
            dest.writeValue(projectId);
            dest.writeValue(sleepTimeSeconds);
            dest.writeValue(wakeTimeSeconds);
        }
        /**
         * Used by Blufi through readParcelable to rebuild its sleepCycle field.
         */
        public static final Creator<BlufiSleepCycle> CREATOR = new Creator<BlufiSleepCycle>() {
            @Override
            public BlufiSleepCycle createFromParcel(Parcel in) {
                return new BlufiSleepCycle(in);
            }

            @Override
            public BlufiSleepCycle[] newArray(int size) {
                return new BlufiSleepCycle[size];
            }
        };

        @Override
        public String toString() {
            return "BlufiSleepCycle{" +
                    "blufiSleepCycleId=" + blufiSleepCycleId +
                    ", dateCreated=" + dateCreated +
                    ", dateUpdated=" + dateUpdated +
                    ", name='" + name + '\'' +
                    ", projectId=" + projectId +
                    ", sleepTimeSeconds=" + sleepTimeSeconds +
                    ", wakeTimeSeconds=" + wakeTimeSeconds +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Describes a scan mode and serves as the type of both scanMode and jobScanMode on Blufi. It
     * holds channel lists as strings, timing values and SNR and noise limits as Integer, and flags
     * for asset tracking, default mode, device job mode and Wi-Fi probing. All fields have getters
     * only.
     */
    public static class SystemScanMode implements Parcelable {
        private Boolean assetTrackingMode;
        private Integer channelCount;
        private String channelCycles;
        private String channels;
        private Long dateCreated;
        private Long dateUpdated;
        private Boolean defaultMode;
        private String description;
        private Boolean deviceJobMode;
        private Integer dwellTime;
        private Integer frequencyStep;
        private Integer idleCycles;
        private Integer maxNoise;
        private Integer maxSnr;
        private Integer minSnr;
        private String name;
        private Integer scanDelayTime;
        private Integer scanInterval;
        /**
         * This Integer is a code inside SystemScanMode. It is separate from Blufi's own scanMode
         * field, which holds a whole SystemScanMode object.
         */
        private Integer scanMode;
        private Long scanModeId;
        private Integer scanWindow;
        private Integer startFrequency;
        private Integer sweepChannelCount;
        private Integer sweepMode;
        private String trackingChannels;
        private Boolean wifiProbe;
        private Integer wifiProbeChannel;
        private Integer wifiProbeInterval;
        private Integer wifiProbeWindow;
        public Boolean getAssetTrackingMode() {
            return assetTrackingMode;
        }
        public Integer getChannelCount() {
            return channelCount;
        }
        public String getChannelCycles() {
            return channelCycles;
        }
        public String getChannels() {
            return channels;
        }
        public Long getDateCreated() {
            return dateCreated;
        }
        public Long getDateUpdated() {
            return dateUpdated;
        }
        public Boolean getDefaultMode() {
            return defaultMode;
        }
        public String getDescription() {
            return description;
        }
        public Boolean getDeviceJobMode() {
            return deviceJobMode;
        }
        public Integer getDwellTime() {
            return dwellTime;
        }
        public Integer getFrequencyStep() {
            return frequencyStep;
        }
        public Integer getIdleCycles() {
            return idleCycles;
        }
        public Integer getMaxNoise() {
            return maxNoise;
        }
        public Integer getMaxSnr() {
            return maxSnr;
        }
        public Integer getMinSnr() {
            return minSnr;
        }
        public String getName() {
            return name;
        }
        public Integer getScanDelayTime() {
            return scanDelayTime;
        }
        public Integer getScanInterval() {
            return scanInterval;
        }
        public Integer getScanMode() {
            return scanMode;
        }
        public Long getScanModeId() {
            return scanModeId;
        }
        public Integer getScanWindow() {
            return scanWindow;
        }
        public Integer getStartFrequency() {
            return startFrequency;
        }
        public Integer getSweepChannelCount() {
            return sweepChannelCount;
        }
        public Integer getSweepMode() {
            return sweepMode;
        }
        public String getTrackingChannels() {
            return trackingChannels;
        }
        public Boolean getWifiProbe() {
            return wifiProbe;
        }
        public Integer getWifiProbeChannel() {
            return wifiProbeChannel;
        }
        public Integer getWifiProbeInterval() {
            return wifiProbeInterval;
        }
        public Integer getWifiProbeWindow() {
            return wifiProbeWindow;
        }
        public SystemScanMode() {}

        /**
         * The string fields channelCycles, channels, description, name and trackingChannels use
         * readString. Every other field is a tagged value. The sequence must match writeToParcel
         * item for item, because Blufi reads this block in the middle of its own stream.
         */
        protected SystemScanMode(Parcel in) {
            assetTrackingMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
            channelCount = (Integer) in.readValue(Integer.class.getClassLoader());
            channelCycles = in.readString();
            channels = in.readString();
            dateCreated = (Long) in.readValue(Long.class.getClassLoader());
            dateUpdated = (Long) in.readValue(Long.class.getClassLoader());
            defaultMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
            description = in.readString();
            deviceJobMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
            dwellTime = (Integer) in.readValue(Integer.class.getClassLoader());
            frequencyStep = (Integer) in.readValue(Integer.class.getClassLoader());
            idleCycles = (Integer) in.readValue(Integer.class.getClassLoader());
            maxNoise = (Integer) in.readValue(Integer.class.getClassLoader());
            maxSnr = (Integer) in.readValue(Integer.class.getClassLoader());
            minSnr = (Integer) in.readValue(Integer.class.getClassLoader());
            name = in.readString();
            scanDelayTime = (Integer) in.readValue(Integer.class.getClassLoader());
            scanInterval = (Integer) in.readValue(Integer.class.getClassLoader());
            scanMode = (Integer) in.readValue(Integer.class.getClassLoader());
            scanModeId = (Long) in.readValue(Long.class.getClassLoader());
            scanWindow = (Integer) in.readValue(Integer.class.getClassLoader());
            startFrequency = (Integer) in.readValue(Integer.class.getClassLoader());
            sweepChannelCount = (Integer) in.readValue(Integer.class.getClassLoader());
            sweepMode = (Integer) in.readValue(Integer.class.getClassLoader());
            trackingChannels = in.readString();
            wifiProbe = (Boolean) in.readValue(Boolean.class.getClassLoader());
            wifiProbeChannel = (Integer) in.readValue(Integer.class.getClassLoader());
            wifiProbeInterval = (Integer) in.readValue(Integer.class.getClassLoader());
            wifiProbeWindow = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        /**
         * Writes in the same order the Parcel constructor reads. A field added here must go to the
         * same position there.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(assetTrackingMode);
            dest.writeValue(channelCount);
            dest.writeString(channelCycles);
            dest.writeString(channels);
            dest.writeValue(dateCreated);
            dest.writeValue(dateUpdated);
            dest.writeValue(defaultMode);
            dest.writeString(description);
            dest.writeValue(deviceJobMode);
            dest.writeValue(dwellTime);
            dest.writeValue(frequencyStep);
            dest.writeValue(idleCycles);
            dest.writeValue(maxNoise);
            dest.writeValue(maxSnr);
            dest.writeValue(minSnr);
            dest.writeString(name);
            dest.writeValue(scanDelayTime);
            dest.writeValue(scanInterval);
            dest.writeValue(scanMode);
            dest.writeValue(scanModeId);
            dest.writeValue(scanWindow);
            dest.writeValue(startFrequency);
            dest.writeValue(sweepChannelCount);
            dest.writeValue(sweepMode);
            dest.writeString(trackingChannels);
            dest.writeValue(wifiProbe);
            dest.writeValue(wifiProbeChannel);
            dest.writeValue(wifiProbeInterval);
            dest.writeValue(wifiProbeWindow);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * One CREATOR serves both Blufi fields that hold a SystemScanMode.
         */
        public static final Creator<SystemScanMode> CREATOR = new Creator<SystemScanMode>() {
            @Override
            public SystemScanMode createFromParcel(Parcel in) {
                return new SystemScanMode(in);
            }

            @Override
            public SystemScanMode[] newArray(int size) {
                return new SystemScanMode[size];
            }
        };

        @Override
        public String toString() {
            return "SystemScanMode{" +
                    "assetTrackingMode=" + assetTrackingMode +
                    ", channelCount=" + channelCount +
                    ", channelCycles='" + channelCycles + '\'' +
                    ", channels='" + channels + '\'' +
                    ", dateCreated=" + dateCreated +
                    ", dateUpdated=" + dateUpdated +
                    ", defaultMode=" + defaultMode +
                    ", description='" + description + '\'' +
                    ", deviceJobMode=" + deviceJobMode +
                    ", dwellTime=" + dwellTime +
                    ", frequencyStep=" + frequencyStep +
                    ", idleCycles=" + idleCycles +
                    ", maxNoise=" + maxNoise +
                    ", maxSnr=" + maxSnr +
                    ", minSnr=" + minSnr +
                    ", name='" + name + '\'' +
                    ", scanDelayTime=" + scanDelayTime +
                    ", scanInterval=" + scanInterval +
                    ", scanMode=" + scanMode +
                    ", scanModeId=" + scanModeId +
                    ", scanWindow=" + scanWindow +
                    ", startFrequency=" + startFrequency +
                    ", sweepChannelCount=" + sweepChannelCount +
                    ", sweepMode=" + sweepMode +
                    ", trackingChannels='" + trackingChannels + '\'' +
                    ", wifiProbe=" + wifiProbe +
                    ", wifiProbeChannel=" + wifiProbeChannel +
                    ", wifiProbeInterval=" + wifiProbeInterval +
                    ", wifiProbeWindow=" + wifiProbeWindow +
                    '}';
        }
    }

    /**
     * Holds a named schedule with a timezone string and a list of BlufiSleepTimeframe entries. The
     * timeframe type is declared inside this class, so code outside it must name it as
     * BlufiSleepSchedule.BlufiSleepTimeframe.
     */
    public static class BlufiSleepSchedule implements Parcelable {
        private Long blufiSleepScheduleId;
        private Long dateCreated;
        private Long dateUpdated;
        private String name;
        private Long projectId;
        /**
         * Starts empty, and the Parcel constructor replaces it. getTimeFrames hands out this live
         * list, so changes made through it alter what writeToParcel writes.
         */
        private List<BlufiSleepTimeframe> timeFrames = new ArrayList<>();
        private String timezone;

        public Long getBlufiSleepScheduleId() {
            return blufiSleepScheduleId;
        }

        public Long getDateCreated() {
            return dateCreated;
        }

        public Long getDateUpdated() {
            return dateUpdated;
        }

        public String getName() {
            return name;
        }

        public Long getProjectId() {
            return projectId;
        }

        public List<BlufiSleepTimeframe> getTimeFrames() {
            return timeFrames;
        }

        public String getTimezone() {
            return timezone;
        }

        public BlufiSleepSchedule() {}

        /**
         * Reads the scalar fields, then the typed list, then the timezone, which is the order
         * writeToParcel uses.
         */
        protected BlufiSleepSchedule(Parcel in) {
            blufiSleepScheduleId = (Long) in.readValue(Long.class.getClassLoader());
            dateCreated = (Long) in.readValue(Long.class.getClassLoader());
            dateUpdated = (Long) in.readValue(Long.class.getClassLoader());
            name = in.readString();
            projectId = (Long) in.readValue(Long.class.getClassLoader());
            // createTypedArrayList builds each element with BlufiSleepTimeframe.CREATOR and pairs
            // with writeTypedList(timeFrames). timezone comes after the list because it is written
            // after it.
            timeFrames = in.createTypedArrayList(BlufiSleepTimeframe.CREATOR);
            timezone = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(blufiSleepScheduleId);
            dest.writeValue(dateCreated);
            dest.writeValue(dateUpdated);
            dest.writeString(name);
            dest.writeValue(projectId);
            // Writes the count and then each timeframe through its own writeToParcel. The list's
            // length is therefore recorded in the stream before the timezone string.
            dest.writeTypedList(timeFrames);
            dest.writeString(timezone);
        }

        public static final Creator<BlufiSleepSchedule> CREATOR = new Creator<BlufiSleepSchedule>() {
            @Override
            public BlufiSleepSchedule createFromParcel(Parcel in) {
                return new BlufiSleepSchedule(in);
            }

            @Override
            public BlufiSleepSchedule[] newArray(int size) {
                return new BlufiSleepSchedule[size];
            }
        };

        @Override
        public String toString() {
            return "BlufiSleepSchedule{" +
                    "blufiSleepScheduleId=" + blufiSleepScheduleId +
                    ", dateCreated=" + dateCreated +
                    ", dateUpdated=" + dateUpdated +
                    ", name='" + name + '\'' +
                    ", projectId=" + projectId +
                    ", timeFrames=" + timeFrames +
                    ", timezone='" + timezone + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * One entry of a sleep schedule: days as a string, plus hour of day, minute of hour and an
         * interval in minutes, each stored as Integer. Values are kept as received, with no range
         * checks.
         */
        public static class BlufiSleepTimeframe implements Parcelable {
            private Long blufiSleepTimeFrameId;
            private Long dateCreated;
            private Long dateUpdated;
            private String days;
            private Integer hourOfDay;
            private Integer intervalMinutes;
            private Integer minuteOfHour;
            private Long projectId;

            public Long getBlufiSleepTimeFrameId() {
                return blufiSleepTimeFrameId;
            }

            public Long getDateCreated() {
                return dateCreated;
            }

            public Long getDateUpdated() {
                return dateUpdated;
            }

            public String getDays() {
                return days;
            }

            public Integer getHourOfDay() {
                return hourOfDay;
            }

            public Integer getIntervalMinutes() {
                return intervalMinutes;
            }

            public Integer getMinuteOfHour() {
                return minuteOfHour;
            }

            public Long getProjectId() {
                return projectId;
            }

            public BlufiSleepTimeframe() {
            }

            /**
             * days is the only string. The Integer and Long fields are tagged values, so a missing
             * hour or minute stays null after a round trip.
             */
            protected BlufiSleepTimeframe(Parcel in) {
                blufiSleepTimeFrameId = (Long) in.readValue(Long.class.getClassLoader());
                dateCreated = (Long) in.readValue(Long.class.getClassLoader());
                dateUpdated = (Long) in.readValue(Long.class.getClassLoader());
                days = in.readString();
                hourOfDay = (Integer) in.readValue(Integer.class.getClassLoader());
                intervalMinutes = (Integer) in.readValue(Integer.class.getClassLoader());
                minuteOfHour = (Integer) in.readValue(Integer.class.getClassLoader());
                projectId = (Long) in.readValue(Long.class.getClassLoader());
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeValue(blufiSleepTimeFrameId);
                dest.writeValue(dateCreated);
                dest.writeValue(dateUpdated);
                dest.writeString(days);
                dest.writeValue(hourOfDay);
                dest.writeValue(intervalMinutes);
                dest.writeValue(minuteOfHour);
                dest.writeValue(projectId);
            }

            /**
             * Used by createTypedArrayList in BlufiSleepSchedule's Parcel constructor to build
             * each list element.
             */
            public static final Creator<BlufiSleepTimeframe> CREATOR = new Creator<BlufiSleepTimeframe>() {
                @Override
                public BlufiSleepTimeframe createFromParcel(Parcel in) {
                    return new BlufiSleepTimeframe(in);
                }

                @Override
                public BlufiSleepTimeframe[] newArray(int size) {
                    return new BlufiSleepTimeframe[size];
                }
            };

            @Override
            public String toString() {
                return "BlufiSleepTimeframe{" +
                        "blufiSleepTimeFrameId=" + blufiSleepTimeFrameId +
                        ", dateCreated=" + dateCreated +
                        ", dateUpdated=" + dateUpdated +
                        ", days='" + days + '\'' +
                        ", hourOfDay=" + hourOfDay +
                        ", intervalMinutes=" + intervalMinutes +
                        ", minuteOfHour=" + minuteOfHour +
                        ", projectId=" + projectId +
                        '}';
            }

            @Override
            public int describeContents() {
                return 0;
            }
        }

    }

    /**
     * Read-only snapshot of device statistics: RSSI averages, battery state and voltage, byte and
     * packet counters, connection success and failure counts, round-trip time, temperature, a type
     * string and a list of light levels.
     */
    public static class BlufiStat implements Parcelable {
        private Integer avgDataCtrlRssi;
        private Integer avgMgmtRssi;
        private Boolean batteryCharging;
        private Float batteryVoltage;
        private Long binaryMessageBytes;
        private Long conFail;
        private Long conSuccess;
        private Long connectionRTT;
        private Integer fcsErrorPackets;
        /**
         * Starts empty, and the Parcel constructor swaps in a freshly filled list. getLightLevels
         * returns this live list.
         */
        private List<Float> lightLevels = new ArrayList<>();
        private Integer packetReceived;
        private Integer packetsDropped;
        private Integer packetsLost;
        private Integer plcpErrorPackets;
        private Long recvBytes;
        private Long recvPackets;
        private Long sendBytes;
        private Long sendPackets;
        private Float temperature;
        private String type;
        private Integer validPackets;

        public Integer getAvgDataCtrlRssi() {
            return avgDataCtrlRssi;
        }

        public Integer getAvgMgmtRssi() {
            return avgMgmtRssi;
        }

        public Boolean getBatteryCharging() {
            return batteryCharging;
        }

        public Float getBatteryVoltage() {
            return batteryVoltage;
        }

        public Long getBinaryMessageBytes() {
            return binaryMessageBytes;
        }

        public Long getConFail() {
            return conFail;
        }

        public Long getConSuccess() {
            return conSuccess;
        }

        public Long getConnectionRTT() {
            return connectionRTT;
        }

        public Integer getFcsErrorPackets() {
            return fcsErrorPackets;
        }

        public List<Float> getLightLevels() {
            return lightLevels;
        }

        public Integer getPacketReceived() {
            return packetReceived;
        }

        public Integer getPacketsDropped() {
            return packetsDropped;
        }

        public Integer getPacketsLost() {
            return packetsLost;
        }

        public Integer getPlcpErrorPackets() {
            return plcpErrorPackets;
        }

        public Long getRecvBytes() {
            return recvBytes;
        }

        public Long getRecvPackets() {
            return recvPackets;
        }

        public Long getSendBytes() {
            return sendBytes;
        }

        public Long getSendPackets() {
            return sendPackets;
        }

        public Float getTemperature() {
            return temperature;
        }

        public String getType() {
            return type;
        }

        public Integer getValidPackets() {
            return validPackets;
        }

        public BlufiStat() {
        }

        /**
         * Reads the scalars in writeToParcel order and places the light-level list after
         * fcsErrorPackets, where writeList put it.
         */
        protected BlufiStat(Parcel in) {
            avgDataCtrlRssi = (Integer) in.readValue(Integer.class.getClassLoader());
            avgMgmtRssi = (Integer) in.readValue(Integer.class.getClassLoader());
            batteryCharging = (Boolean) in.readValue(Boolean.class.getClassLoader());
            batteryVoltage = (Float) in.readValue(Float.class.getClassLoader());
            binaryMessageBytes = (Long) in.readValue(Long.class.getClassLoader());
            conFail = (Long) in.readValue(Long.class.getClassLoader());
            conSuccess = (Long) in.readValue(Long.class.getClassLoader());
            connectionRTT = (Long) in.readValue(Long.class.getClassLoader());
            fcsErrorPackets = (Integer) in.readValue(Integer.class.getClassLoader());
            // A new list is created before readList because readList appends into the list it
            // receives. Each element comes back as the Float that writeList stored with its own
            // value tag.
            lightLevels = new ArrayList<>();
            in.readList(lightLevels, Float.class.getClassLoader());
            packetReceived = (Integer) in.readValue(Integer.class.getClassLoader());
            packetsDropped = (Integer) in.readValue(Integer.class.getClassLoader());
            packetsLost = (Integer) in.readValue(Integer.class.getClassLoader());
            plcpErrorPackets = (Integer) in.readValue(Integer.class.getClassLoader());
            recvBytes = (Long) in.readValue(Long.class.getClassLoader());
            recvPackets = (Long) in.readValue(Long.class.getClassLoader());
            sendBytes = (Long) in.readValue(Long.class.getClassLoader());
            sendPackets = (Long) in.readValue(Long.class.getClassLoader());
            temperature = (Float) in.readValue(Float.class.getClassLoader());
            type = in.readString();
            validPackets = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(avgDataCtrlRssi);
            dest.writeValue(avgMgmtRssi);
            dest.writeValue(batteryCharging);
            dest.writeValue(batteryVoltage);
            dest.writeValue(binaryMessageBytes);
            dest.writeValue(conFail);
            dest.writeValue(conSuccess);
            dest.writeValue(connectionRTT);
            dest.writeValue(fcsErrorPackets);
            // writeList writes a count, then each element through writeValue. The Float type of
            // every light level is recorded per element.
            dest.writeList(lightLevels);
            dest.writeValue(packetReceived);
            dest.writeValue(packetsDropped);
            dest.writeValue(packetsLost);
            dest.writeValue(plcpErrorPackets);
            dest.writeValue(recvBytes);
            dest.writeValue(recvPackets);
            dest.writeValue(sendBytes);
            dest.writeValue(sendPackets);
            dest.writeValue(temperature);
            dest.writeString(type);
            dest.writeValue(validPackets);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by Blufi through readParcelable to rebuild its stat field.
         */
        public static final Creator<BlufiStat> CREATOR = new Creator<BlufiStat>() {
            @Override
            public BlufiStat createFromParcel(Parcel in) {
                return new BlufiStat(in);
            }

            @Override
            public BlufiStat[] newArray(int size) {
                return new BlufiStat[size];
            }
        };

        /**
         * Prints every statistic, including the light-level list through the list's own toString.
         */
        @Override
        public String toString() {
            return "BlufiStat{" +
                    "avgDataCtrlRssi=" + avgDataCtrlRssi +
                    ", avgMgmtRssi=" + avgMgmtRssi +
                    ", batteryCharging=" + batteryCharging +
                    ", batteryVoltage=" + batteryVoltage +
                    ", binaryMessageBytes=" + binaryMessageBytes +
                    ", conFail=" + conFail +
                    ", conSuccess=" + conSuccess +
                    ", connectionRTT=" + connectionRTT +
                    ", fcsErrorPackets=" + fcsErrorPackets +
                    ", lightLevels=" + lightLevels +
                    ", packetReceived=" + packetReceived +
                    ", packetsDropped=" + packetsDropped +
                    ", packetsLost=" + packetsLost +
                    ", plcpErrorPackets=" + plcpErrorPackets +
                    ", recvBytes=" + recvBytes +
                    ", recvPackets=" + recvPackets +
                    ", sendBytes=" + sendBytes +
                    ", sendPackets=" + sendPackets +
                    ", temperature=" + temperature +
                    ", type='" + type + '\'' +
                    ", validPackets=" + validPackets +
                    '}';
        }
    }
}
