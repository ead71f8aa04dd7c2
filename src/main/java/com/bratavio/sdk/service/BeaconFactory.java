package com.bratavio.sdk.service;

import android.bluetooth.BluetoothDevice;

import com.bratavio.sdk.beacons.Beacon;
import com.bratavio.sdk.beacons.Blufi;
import com.bratavio.sdk.beacons.EddystoneEIDBeacon;
import com.bratavio.sdk.beacons.EddystoneETLMBeacon;
import com.bratavio.sdk.beacons.EddystoneTLMBeacon;
import com.bratavio.sdk.beacons.EddystoneUIDBeacon;
import com.bratavio.sdk.beacons.EddystoneURLBeacon;
import com.bratavio.sdk.beacons.IBeacon;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.beacons.firmware.DeviceType;

/**
 * Recognises an advertisement (the raw scan record) and builds the matching beacon, which then
 * parses its own fields.
 *
 * iBeacon: a manufacturer-specific AD structure (type 0xFF) anywhere in the record, holding
 * Apple's company id 0x004C (little-endian), type 0x02 and length 0x15.
 *
 * Eddystone and the SBeacon frame are read at fixed offsets by their classes, so they must follow
 * the flags (3 bytes) and the 16-bit service UUID list (4 bytes): the service data AD structure
 * starts at index 7 (length), 8 (type 0x16), 9-10 (the 16-bit UUID, little-endian) and 11 (frame
 * type). For Eddystone (0xFEAA) the frame type selects UID, URL, TLM (version byte 0 at index 12;
 * any other version is the encrypted TLM) or EID. For the SBeacon frame (SBEACON_SERVICE_UUID) the
 * byte at index 11 is the device type: a Blufi device type gives a Blufi, any other an SBeacon.
 * The SBeacon frame then carries identifier (8 bytes, LE), time (4 bytes, BE), temperature low
 * bits, battery, temperature and transmission power, and the record must hold 9 more bytes after
 * it (the scan response).
 */
public class BeaconFactory {

    public static final int EDDYSTONE_SERVICE_UUID = 0xFEAA;
    public static final byte EDDYSTONE_FRAME_UID = 0x00;
    public static final byte EDDYSTONE_FRAME_URL = 0x10;
    public static final byte EDDYSTONE_FRAME_TLM = 0x20;
    public static final byte EDDYSTONE_FRAME_EID = 0x30;

    public static final int SBEACON_SERVICE_UUID = 0xFE8B;

    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * @return the beacon the record advertises, or null when it is none of the known frames or is
     * too short for its frame.
     */
    public Beacon getBeacon(byte[] scanRecord, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }

        int iBeaconOffset = findIBeacon(scanRecord);
        if (iBeaconOffset >= 0) {
            return new IBeacon(scanRecord, iBeaconOffset, device);
        }

        if (scanRecord.length < 13 || scanRecord[8] != 0x16) {
            return null;
        }

        int serviceUuid = (scanRecord[9] & 0xFF) | ((scanRecord[10] & 0xFF) << 8);
        byte frameType = scanRecord[11];

        if (serviceUuid == SBEACON_SERVICE_UUID) {
            if (scanRecord.length < 37) {
                return null;
            }
            DeviceType type = DeviceType.fromValue(frameType);
            if (type != null && type.isBlufi()) {
                return new Blufi(scanRecord, device);
            }
            return new SBeacon(scanRecord, device);
        }

        if (serviceUuid != EDDYSTONE_SERVICE_UUID) {
            return null;
        }

        switch (frameType) {
            case EDDYSTONE_FRAME_UID:
                return scanRecord.length < 29 ? null : new EddystoneUIDBeacon(scanRecord, device);
            case EDDYSTONE_FRAME_URL:
                return new EddystoneURLBeacon(scanRecord, device);
            case EDDYSTONE_FRAME_TLM:
                if (scanRecord[12] != 0x00) {
                    return new EddystoneETLMBeacon(scanRecord, device);
                }
                return scanRecord.length < 25 ? null : new EddystoneTLMBeacon(scanRecord, device);
            case EDDYSTONE_FRAME_EID:
                return scanRecord.length < 21 ? null : new EddystoneEIDBeacon(scanRecord, device);
            default:
                return null;
        }
    }

    /**
     * Walks the AD structures; returns the index of the company id inside an iBeacon
     * manufacturer structure (the offset IBeacon reads from), or -1.
     */
    private int findIBeacon(byte[] data) {
        int i = 0;
        while (i + 1 < data.length && data[i] != 0) {
            int length = data[i] & 0xFF;
            if (length >= 0x1A && (data[i + 1] & 0xFF) == 0xFF && i + 1 + length <= data.length
                    && ((data[i + 2] & 0xFF) | ((data[i + 3] & 0xFF) << 8)) == APPLE_COMPANY_ID
                    && data[i + 4] == 0x02 && data[i + 5] == 0x15) {
                return i + 2;
            }
            i += length + 1;
        }
        return -1;
    }
}
