/*
 * Robolectric tests of connecting to scanned beacons and using them. scan runs a BeaconManager
 * until the beacon at an address is found, and connect attaches a Recorder and waits for a connect
 * or a disconnect. The tests then read and write the configuration, change the password, send raw
 * IO and UART bytes, read a Blufi configuration, and update firmware from a file built by
 * firmwareFile. Callbacks write into small arrays that start at -1 or null and are polled with
 * Host.waitFor. Beacons.installHost exposes each beacon's password, speaker and LED flags, time
 * and firmware header, so the effect of each call is checked on the beacon side.
 */
package com.bratavio.sdk.beacons;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.OP_ALERT;
import static com.bratavio.sdk.service.BratavioServiceUUIDs.OP_READ_TIME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.bratavio.sdk.beacons.firmware.FirmwareHeader;
import com.bratavio.sdk.constants.BatteryType;
import com.bratavio.sdk.constants.Distance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Beacons;
import standin.Host;

/** The SDK's beacon calls, run against the beacon stand-in through the bound BeaconService. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurableBeaconTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private Beacons mBeacons;

    /** Records what a connection reports. */
    private static class Recorder implements ConfigurableBeacon.ConfigurableBeaconListener {
        /**
         * config is set on connect and written on a configuration write; both stay null until
         * reported.
         */
        BeaconConfiguration config, written;
        /**
         * -1 means not yet reported; the asserts treat 0 as success.
         */
        int fail = -1, disconnect = -1;

        public void onConnect(BeaconConfiguration c) { config = c; }
        public void onFail(int error) { fail = error; }
        public void onDisconnect(int error) { disconnect = error; }
        public void onStateChange(int state) { }
        public void onWrite(BeaconConfiguration c) { written = c; }
    }

    @Before
    public void setUp() {
        mBeacons = Beacons.installHost();
    }

    /** The beacon at that address as a scan reports it. */
    @SuppressWarnings("unchecked")
    public static <T extends SBeacon> T scan(Context context, String address) {
        // A one-element array lets the anonymous listener store the beacon.
        final Beacon[] found = new Beacon[1];
        BeaconManager manager = new BeaconManager(context, new BeaconManager.BeaconListener() {
            public void onFound(Beacon beacon) {
                // Only the beacon at the requested address is kept; others found during the scan
                // are ignored.
                if (beacon.getBluetoothDevice().getAddress().equals(address)) found[0] = beacon;
            }
            public void onChange(Beacon beacon, Distance distance) { }
            public void onLost(Beacon beacon) { }
            public void onScanningFail(int code) { }
        });
        manager.startScanning();
        Host.waitFor(() -> found[0] != null);
        // Scanning stops once the beacon is found, so later tests run with no scan in progress.
        manager.stopScanning();
        // The unchecked cast is to the type the caller asks for, such as SBeacon or Blufi.
        return (T) found[0];
    }

    private Recorder connect(ConfigurableBeacon beacon, String password) {
        Recorder recorder = new Recorder();
        beacon.connect(mContext, password, recorder);
        // Waiting for either a configuration or a disconnect code lets a refused connection return
        // too, as with a wrong password.
        Host.waitFor(() -> recorder.config != null || recorder.disconnect >= 0);
        return recorder;
    }

    @Test
    public void connectsReadsWritesAndChangesThePassword() {
        Beacons.Beacon standIn = mBeacons.all.get(0);
        SBeacon beacon = scan(mContext, standIn.device.getAddress());
        Recorder recorder = connect(beacon, standIn.password);

        // The configuration read on connect must carry the beacon's id and its sleep timeout of
        // 3600.
        assertEquals(BigInteger.valueOf(standIn.id), recorder.config.getSBeaconIdentifier());
        assertEquals(3600, recorder.config.getSleepTimeout());
        assertEquals(401, beacon.getDevice().getFirmwareRevision());
        assertEquals(BatteryType.CR2477, beacon.getBattery().getBatteryType());
        assertEquals(ConfigurableBeacon.STATE_CONNECTED, beacon.getConnectionState());

        // Setting 7200 and writing it back must report the written configuration with 7200.
        recorder.config.setSleepTimeout(7200);
        beacon.setConfiguration(recorder.config);
        Host.waitFor(() -> recorder.written != null);
        assertEquals(7200, recorder.written.getSleepTimeout());

        final int[] status = {-1};
        // A status of 0 means the password change was accepted.
        beacon.setNewBeaconPassword("changed", (result, error) -> status[0] = error);
        Host.waitFor(() -> status[0] >= 0);
        assertEquals(0, status[0]);

        // A clean disconnect reports 0.
        beacon.disconnect();
        Host.waitFor(() -> recorder.disconnect >= 0);
        assertEquals(0, recorder.disconnect);
        // Connecting again with the new password proves it was changed, and reading 7200 proves
        // the write was stored on the beacon.
        BeaconConfiguration readBack = connect(beacon, "changed").config;
        assertEquals(7200, readBack.getSleepTimeout());
        // The advertisement interval is a double, so it is compared within 1e-9.
        assertEquals(0.1, readBack.getGlobalSettings().getAdvertisementInterval(), 1e-9);
    }

    @Test
    public void aDisconnectedBeaconLetsGoOfTheService() {
        Beacons.Beacon standIn = mBeacons.all.get(0);
        SBeacon beacon = scan(mContext, standIn.device.getAddress());
        // The count is taken before connecting, so an equal count after disconnect shows the
        // connection's service binding was released.
        int bound = shadowOf(mContext).getBoundServiceConnections().size();
        Recorder recorder = connect(beacon, standIn.password);

        beacon.disconnect();
        Host.waitFor(() -> recorder.disconnect >= 0);
        assertEquals(bound, shadowOf(mContext).getBoundServiceConnections().size());
    }

    @Test
    public void aWrongPasswordFailsWith60015() {
        // A wrong password must be reported as 60015 both as a failure and as the disconnect code.
        Recorder recorder = connect(scan(mContext, mBeacons.all.get(1).device.getAddress()), "wrong");

        assertEquals(60015, recorder.fail);
        assertEquals(60015, recorder.disconnect);
    }

    @Test
    public void alertTimeRawFramesAndUartReachTheBeacon() {
        Beacons.Beacon standIn = mBeacons.all.get(0);
        SBeacon beacon = scan(mContext, standIn.device.getAddress());
        connect(beacon, standIn.password);
        final int[] status = {-1, -1, -1, -1};
        final byte[][] raw = new byte[2][];
        final List<byte[]> uart = new ArrayList<>();

        beacon.enableBeaconSpeakerAndLed(true, true);
        // The speaker and LED flags on the beacon show that the command arrived.
        Host.waitFor(() -> standIn.speaker && standIn.led);
        assertTrue(standIn.speaker && standIn.led);

        beacon.setDeviceTime(123456, (result, error) -> status[0] = error);
        Host.waitFor(() -> status[0] >= 0);
        assertEquals(123456, standIn.time);

        // The three IO calls are issued without waiting in between; waiting on the last one's
        // status is enough only because they complete in order.
        beacon.writeReadDataFromIOCharacteristic(new byte[]{OP_READ_TIME}, (value, error) -> raw[0] = value);
        beacon.readIOCharacteristic((value, error) -> raw[1] = value);
        beacon.writeDataToIOCharacteristic(new byte[]{OP_ALERT, 0, 0}, (value, error) -> status[1] = error);
        Host.waitFor(() -> status[1] >= 0);
        // The reply to OP_READ_TIME holds the time just set in bytes 1 to 4, little-endian:
        // 123456.
        assertEquals(123456, ByteBuffer.wrap(raw[0], 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // A plain read returns the value the previous write-and-read left, the same bytes as
        // raw[0].
        assertArrayEquals(raw[0], raw[1]);
        // OP_ALERT with two zero bytes must turn both speaker and LED off.
        assertFalse(standIn.speaker || standIn.led);

        // The read listener is registered first, so that the bytes written next are delivered to
        // it.
        beacon.uartRead(uart::add, (result, error) -> status[2] = error);
        Host.waitFor(() -> status[2] >= 0);
        beacon.uartWrite(new byte[]{'h', 'i'}, (result, error) -> status[3] = error);
        Host.waitFor(() -> !uart.isEmpty());
        // Both codes start at -1 and each is at least 0 once reported, so a sum of 0 means both
        // succeeded.
        assertEquals(0, status[2] + status[3]);
        assertArrayEquals(new byte[]{'h', 'i'}, uart.get(0));
    }

    @Test
    public void blufiConfigurationIsRead() {
        Beacons.Beacon standIn = mBeacons.all.get(2);
        // The generic scan returns the Blufi type directly, so its Blufi-only calls can be used.
        Blufi blufi = scan(mContext, standIn.device.getAddress());
        connect(blufi, standIn.password);
        final BlufiConfig[] config = new BlufiConfig[1];

        blufi.readBlufiConfiguration((result, error) -> config[0] = result);
        Host.waitFor(() -> config[0] != null);

        assertEquals("Bratavio Lab", config[0].getSSID());
        // The configuration must report the beacon's own Bluetooth address.
        assertEquals(standIn.device.getAddress(), config[0].getMacAddress());
    }

    @Test
    public void firmwareUpdateRefusesADowngradeUnlessForcedAndRunsTo100Percent() throws Exception {
        Beacons.Beacon standIn = mBeacons.all.get(1);
        SBeacon beacon = scan(mContext, standIn.device.getAddress());
        Recorder recorder = connect(beacon, standIn.password);
        // updateFirmware is given a file path, so read permission is granted first.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The file carries the running revision minus one, an older image.
        String older = firmwareFile(standIn.header, standIn.header.getRevision() - 1);
        final int[] status = {-1, -1};
        final List<Double> progress = new ArrayList<>();

        beacon.updateFirmware(older, null, false, null, (result, error) -> status[0] = error);
        Host.waitFor(() -> status[0] >= 0);
        // Without force, the older image must be refused with 60035.
        assertEquals(60035, status[0]);

        beacon.updateFirmware(older, null, true, progress::add, (result, error) -> status[1] = error);
        // With force, the update must succeed and the beacon then disconnects, so both are
        // awaited.
        Host.waitFor(() -> status[1] >= 0 && recorder.disconnect >= 0);
        assertEquals(0, status[1]);
        // The last progress value must be 1.0, i.e. 100 percent.
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        // After the update the header reports 2, the revision written into the file.
        assertEquals(2, (int) standIn.header.getRevision());
    }

    /**
     * A firmware collection file as FirmwareCollection reads it (records of type UUID, length and
     * payload) holding one image for the running image's UUID and block size.
     */
    private String firmwareFile(FirmwareHeader running, int revision) throws Exception {
        // The 100-byte payload holds the values 0 to 99; its SHA-256 digest goes into the final
        // image record after 32 zero bytes.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The image's five records are nested inside the group record, and the group inside the
        // file's second record. Each length prefix tells the reader how far to skip.
        byte[] image = concat(rec("af06fd22-fa6f-4128-8bae-14ffa34f6573", new byte[]{0}),
                rec("8dfc8c3a-ff5e-4f6d-a104-ca9f6083acf0", "app".getBytes()),
                rec("4accd169-abc3-4518-acc6-49a799551e5f", running.toByteArray(revision, running.getMaxSize())),
                rec("f020e31f-7f50-4e72-9ddc-5a0fdcb46cdd", data),
                rec("8020e31f-7f50-4e72-9ddc-5a0fdcb46cdd",
                        concat(new byte[32], MessageDigest.getInstance("SHA-256").digest(data))));
        byte[] group = concat(rec("6969a815-545c-4835-a590-1cb8b1a7431c", new byte[]{1, 0, 0, 0}),
                rec("3e19cfbf-05d7-4c8b-99a8-cc48c2b1f6bd", new byte[]{0x2D}),
                rec("6261877d-3e0d-464a-bebc-6391386c3169", "TAG".getBytes()), image);
        File file = File.createTempFile("firmware", ".sfw");
        Files.write(file.toPath(), concat(rec("06f894dd-61fa-4784-8eb1-dcc75aaeb80c", new byte[4]),
                rec("aee1b6a6-30f5-420d-96b3-5f60bef2b8f2", group)));
        return file.getPath();
    }

    /**
     * A record is 16 bytes of UUID, most significant half first in big-endian order, then a
     * little-endian 4-byte length, then the payload. A one-byte payload gives 21 bytes.
     */
    private static byte[] rec(String type, byte[] payload) {
        UUID uuid = UUID.fromString(type);
        // The byte order is switched only after both UUID halves are written, so only the length
        // is little-endian.
        return ByteBuffer.allocate(20 + payload.length).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length).put(payload).array();
    }

    /**
     * Joins the byte arrays in argument order into one.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
