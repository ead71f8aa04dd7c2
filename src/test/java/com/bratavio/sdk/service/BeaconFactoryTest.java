/*
 * Checks that BeaconFactory.getBeacon turns raw scan-record bytes into the right beacon class with
 * parsed fields. The helpers ad and record build the bytes from Bluetooth AD structures, and
 * eddystone wraps an Eddystone frame in service data. The records cover iBeacon manufacturer data,
 * each of the Eddystone frames, and the SBeacon frame with its device-type byte. A record the
 * factory cannot parse must give null.
 */
package com.bratavio.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import com.bratavio.sdk.beacons.Blufi;
import com.bratavio.sdk.beacons.EddystoneEIDBeacon;
import com.bratavio.sdk.beacons.EddystoneETLMBeacon;
import com.bratavio.sdk.beacons.EddystoneTLMBeacon;
import com.bratavio.sdk.beacons.EddystoneUIDBeacon;
import com.bratavio.sdk.beacons.EddystoneURLBeacon;
import com.bratavio.sdk.beacons.IBeacon;
import com.bratavio.sdk.beacons.SBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;

/** Scan records are built AD structure by AD structure (length, type, data), as a radio sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconFactoryTest {

    /**
     * JUnit creates a new test instance for every test, so each test gets a fresh factory.
     */
    private final BeaconFactory mFactory = new BeaconFactory();

    /**
     * Length byte counts the type byte plus the data: ad(0x01, 0x06) gives {2, 1, 6}.
     */
    private static int[] ad(int type, int... data) {
        int[] s = new int[data.length + 2];
        s[0] = data.length + 1;
        s[1] = type;
        System.arraycopy(data, 0, s, 2, data.length);
        return s;
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so an int 0xEE becomes the byte
     * -18.
     */
    private static byte[] record(int[]... structures) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] s : structures) for (int b : s) out.write(b);
        return out.toByteArray();
    }

    /**
     * AD type 0x01 carries the flags; type 0x03 lists 16-bit service UUIDs little-endian, so 0xAA
     * 0xFE is the Eddystone UUID 0xFEAA.
     */
    private static final int[] FLAGS = ad(0x01, 0x06);
    private static final int[] EDDYSTONE_LIST = ad(0x03, 0xAA, 0xFE);
    private static final int[] SBEACON_LIST = ad(0x03, 0x8B, 0xFE);
    /**
     * AD type 0x09 carries the complete local name.
     */
    private static final int[] NAME = ad(0x09, 'S', 'B', 'e', 'a', 'c', 'o', 'n');

    /**
     * Service data (AD type 0x16) starts with the Eddystone UUID bytes, followed by the frame type
     * and then the frame body.
     */
    private static int[] eddystone(int frame, int... data) {
        int[] s = new int[data.length + 3];
        s[0] = 0xAA; s[1] = 0xFE; s[2] = frame;
        System.arraycopy(data, 0, s, 3, data.length);
        return ad(0x16, s);
    }

    /** The SBeacon frame: id (LE), time (BE), temperature low bits, battery, temperature, tx power. */
    private static byte[] sBeaconRecord(int deviceType) {
        // After the device type, the id bytes 08 down to 01 are read little-endian as
        // 0x0102030405060708, and 0x01 0x2C are read big-endian as 300.
        return record(FLAGS, SBEACON_LIST, ad(0x16, 0x8B, 0xFE, deviceType,
                0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x01, 0x2C, 0x00, 0x00,
                0x02, 0xA0, 0x19, 0xC8), NAME);
    }

    @Test
    public void appleManufacturerDataGivesIBeacon() {
        // 0x4C 0x00 is the Apple company id little-endian, and 0x02 0x15 is the iBeacon type
        // followed by its 21-byte length: a 16-byte UUID, then major, minor and power.
        byte[] data = record(FLAGS, ad(0xFF, 0x4C, 0x00, 0x02, 0x15,
                0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2, 0xB0, 0x60, 0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0,
                0x80, 0x01, 0x00, 0x2A, 0xC5));

        IBeacon beacon = (IBeacon) mFactory.getBeacon(data, null);

        assertEquals(ParcelUuid.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0"), beacon.getProximityUuid());
        // Major is read big-endian from 0x80 0x01 as 0x8001, minor from 0x00 0x2A as 42, and the
        // power byte 0xC5 is -59 as a signed byte.
        assertEquals(0x8001, beacon.getMajor());
        assertEquals(42, beacon.getMinor());
        assertEquals(-59 + 40, beacon.getTransmissionPower());
    }

    @Test
    public void eddystoneUidFrameGivesNamespaceInstanceAndPower() {
        // The UID frame is type 0x00 with power 0xEE (-18), a 10-byte namespace, a 6-byte instance
        // and two trailing bytes.
        byte[] data = record(FLAGS, EDDYSTONE_LIST, eddystone(0x00, 0xEE,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0, 0));

        EddystoneUIDBeacon beacon = (EddystoneUIDBeacon) mFactory.getBeacon(data, null);

        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, beacon.getUid().getNamespace());
        assertArrayEquals(new byte[]{11, 12, 13, 14, 15, 16}, beacon.getUid().getInstance());
        assertEquals(-18, beacon.getTransmissionPower());
    }

    @Test
    public void eddystoneUrlFrameExpandsSchemeAndSuffix() {
        byte[] data = record(FLAGS, EDDYSTONE_LIST, eddystone(0x10, 0xEE, 0x01, 'a', 'b', 'c', 0x07));

        EddystoneURLBeacon beacon = (EddystoneURLBeacon) mFactory.getBeacon(data, null);

        assertEquals("https://www.abc.com", beacon.getUrl().toString());
    }

    @Test
    public void eddystoneTlmFrameGivesTelemetry() {
        // TLM version 0x00: battery 0x0BB8 = 3000 mV = 3.0 V; temperature 0x19 0x80 is 8.8 fixed
        // point, 25 + 128/256 = 25.5; count 0x00000100 = 256; uptime 0x00000E10 = 3600.
        byte[] data = record(FLAGS, EDDYSTONE_LIST, eddystone(0x20, 0x00,
                0x0B, 0xB8, 0x19, 0x80, 0, 0, 0x01, 0x00, 0, 0, 0x0E, 0x10));

        EddystoneTLMBeacon beacon = (EddystoneTLMBeacon) mFactory.getBeacon(data, null);

        assertEquals(3.0, beacon.getBattery().getVoltage(), 1e-6);
        assertEquals(25.5, beacon.getTemperature().degreesCelsius(), 1e-9);
        assertEquals(256, beacon.getFrameCount());
        assertEquals(3600, beacon.getUptime());
    }

    @Test
    public void tlmTemperatureBelowZeroIsNegative() {
        // 0xFF80 read as a signed 8.8 value is -128/256 = -0.5.
        byte[] data = record(FLAGS, EDDYSTONE_LIST, eddystone(0x20, 0x00,
                0x0B, 0xB8, 0xFF, 0x80, 0, 0, 0x01, 0x00, 0, 0, 0x0E, 0x10));

        assertEquals(-0.5, ((EddystoneTLMBeacon) mFactory.getBeacon(data, null)).getTemperature().degreesCelsius(), 1e-9);
    }

    @Test
    public void tlmFrameWithEncryptedVersionGivesEtlm() {
        // The same TLM frame type with version 0x01 selects the encrypted class.
        byte[] data = record(FLAGS, EDDYSTONE_LIST, eddystone(0x20, 0x01,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));

        assertTrue(mFactory.getBeacon(data, null) instanceof EddystoneETLMBeacon);
    }

    @Test
    public void eddystoneEidFrameGivesEphemeralId() {
        byte[] data = record(FLAGS, EDDYSTONE_LIST, eddystone(0x30, 0xEE, 1, 2, 3, 4, 5, 6, 7, 8));

        EddystoneEIDBeacon beacon = (EddystoneEIDBeacon) mFactory.getBeacon(data, null);

        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, beacon.getIdentifier());
    }

    @Test
    public void sBeaconFrameGivesIdentifierAndSensors() {
        SBeacon beacon = (SBeacon) mFactory.getBeacon(sBeaconRecord(0x2D), null);

        assertEquals(SBeacon.class, beacon.getClass());
        // The identifier comes out as the little-endian reading of the 8 id bytes.
        assertEquals(new BigInteger("0102030405060708", 16), beacon.getIdentifier());
        assertEquals(300, beacon.getBeaconTime());
        assertEquals(2.8, beacon.getBattery().getVoltage(), 1e-9);
        assertEquals(25.5, beacon.getTemperature().degreesCelsius(), 1e-9);
        assertEquals(-10, beacon.getTransmissionPower());
    }

    @Test
    public void sBeaconsWithTheSameIdentifierHashAlike() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both records are identical and only the device addresses differ.
        SBeacon a = (SBeacon) mFactory.getBeacon(sBeaconRecord(0x2D), adapter.getRemoteDevice("C0:00:00:00:00:01"));
        SBeacon b = (SBeacon) mFactory.getBeacon(sBeaconRecord(0x2D), adapter.getRemoteDevice("C0:00:00:00:00:02"));

        // Equality and the hash code follow the identifier rather than the address, so the set
        // keeps a single entry.
        assertEquals(a, b);
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void sBeaconFrameOfABlufiDeviceTypeGivesBlufi() {
        // Only the device-type byte differs from the SBeacon record, and it selects the Blufi
        // class.
        assertTrue(mFactory.getBeacon(sBeaconRecord(0x29), null) instanceof Blufi);
    }

    @Test
    public void unknownOrTruncatedAdvertisementGivesNull() {
        // A record with no beacon data, and a UID frame cut off after 3 namespace bytes, both give
        // null rather than a partial beacon.
        assertNull(mFactory.getBeacon(record(FLAGS, NAME), null));
        assertNull(mFactory.getBeacon(record(FLAGS, EDDYSTONE_LIST, eddystone(0x00, 0xEE, 1, 2, 3)), null));
    }
}
