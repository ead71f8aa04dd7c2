package com.bratavio.sdk.service;

import android.os.Parcel;

import com.bratavio.sdk.beacons.BeaconAdvancedSettings;
import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.firmware.FirmwareHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.*;

/**
 * The configuration of a connected beacon as the SDK keeps it: the public settings plus what the
 * device reports about itself and the password being configured. Each advertisement type has one
 * BeaconAdvancedSettings object, held both in the map and in the matching public field, so
 * commands can update it in place.
 */
class InternalBeaconConfiguration extends BeaconConfiguration {

    String mPassword;
    byte mDeviceType = (byte) 0xFF;
    byte mBatteryType;
    int mFirmwareRevision;
    int mAvailableSensors;
    int mDeviceCapabilities;
    ArrayList<FirmwareHeader> mFirmwareHeaders = new ArrayList<>();
    private Map<Integer, BeaconAdvancedSettings> mAdvancedSettings = new HashMap<>();

    InternalBeaconConfiguration() {
        setIBeaconAdvancedSettings(newSettings(ADVERTISEMENT_IBEACON));
        setEddystoneUIDAdvancedSettings(newSettings(ADVERTISEMENT_EDDYSTONE_UID));
        setEddystoneURLAdvancedSettings(newSettings(ADVERTISEMENT_EDDYSTONE_URL));
        setEddystoneTLMAdvancedSettings(newSettings(ADVERTISEMENT_EDDYSTONE_TLM));
        setSBeaconAdvancedSettings(newSettings(ADVERTISEMENT_SBEACON));
        setSBeaconV1AdvancedSettings(newSettings(ADVERTISEMENT_SBEACON_V1));
        setMotionBeaconAdvancedSettings(newSettings(ADVERTISEMENT_MOTION));
        setLightBeaconAdvancedSettings(newSettings(ADVERTISEMENT_LIGHT));
    }

    private BeaconAdvancedSettings newSettings(int advertisementType) {
        BeaconAdvancedSettings settings = new BeaconAdvancedSettings();
        mAdvancedSettings.put(advertisementType, settings);
        return settings;
    }

    void setPassword(String password) {
        mPassword = password;
    }

    Map<Integer, BeaconAdvancedSettings> getAdvancedSettings() {
        return mAdvancedSettings;
    }

    byte getDeviceType() {
        return mDeviceType;
    }

    byte getBatteryType() {
        return mBatteryType;
    }

    int getFirmwareRevision() {
        return mFirmwareRevision;
    }

    int getAvailableSensors() {
        return mAvailableSensors;
    }

    int getDeviceCapabilities() {
        return mDeviceCapabilities;
    }

    ArrayList<FirmwareHeader> getFirmwareHeaders() {
        return mFirmwareHeaders;
    }

    /**
     * A plain BeaconConfiguration with a copy of the public settings, for sending to clients. It
     * goes through a Parcel, so the client shares no settings object with this one.
     */
    BeaconConfiguration buildConfiguration() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return BeaconConfiguration.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
