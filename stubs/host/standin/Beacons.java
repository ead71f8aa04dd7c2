/*
 * Stand-in for the beacons (a device), built on Robolectric's Bluetooth shadows. A few beacons of
 * the kinds the SDK parses (SBeacon, Blufi, iBeacon, Eddystone UID/URL/TLM) advertise every half
 * second to the running LE scans, on the main thread as BluetoothLeScanner delivers results. The
 * SBeacons and the Blufi take GATT connections: they offer the service and characteristics of
 * BratavioServiceUUIDs and answer each frame as that class's header and the SDK's command classes
 * describe, with callbacks from the stand-in's own thread as Android's come from a binder thread.
 * installHost() also does the Android host's part: Bluetooth on, location permission granted and
 * the app's BeaconService bound for whoever binds it.
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bratavio.bluzone.Utils.BeaconManagerSingleton;
import com.bratavio.sdk.beacons.firmware.DeviceType;
import com.bratavio.sdk.beacons.firmware.FirmwareHeader;
import com.bratavio.sdk.constants.BatteryType;
import com.bratavio.sdk.service.BeaconFactory;
import com.bratavio.sdk.service.BeaconService;
import com.bratavio.sdk.service.CommandCrypto;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.*;
import static org.robolectric.Shadows.shadowOf;

public final class Beacons {

    /** The beacons on air, in the order they advertise: two SBeacons, a Blufi, then the others. */
    public final List<Beacon> all = new ArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Handler mRadio;
    /** The running service, held as Android's process holds it: its binder refers to it weakly. */
    private static BeaconService sService;
    private static Beacons sOnAir;

    /**
     * The host's part (Bluetooth on, coarse location granted, the app's BeaconService bound as
     * Android binds it) and the stand-in beacons on air. Robolectric keeps the app's static fields
     * from test to test where Android would start a new process, so the app's one BeaconManager
     * of an earlier host is dropped.
     */
    public static Beacons installHost() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BeaconService.class);
        if (sService != null) {
            // The earlier host's process ends: its scans stop and its beacons go quiet.
            try {
                new Messenger(sService.onBind(intent)).send(Message.obtain(null, BeaconService.STOP_SCAN));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            sOnAir.mRadio.getLooper().quitSafely();
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        sService = Robolectric.buildService(BeaconService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                sService.onBind(intent));
        try {
            java.lang.reflect.Field instance = BeaconManagerSingleton.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return sOnAir = new Beacons();
    }

    private Beacons() {
        HandlerThread radio = new HandlerThread("beacons");
        radio.start();
        mRadio = new Handler(radio.getLooper());
        all.add(sBeacon("C0:00:00:00:00:01", "Dock beacon", 0x5B01000000000001L, DeviceType.TAG_V2, -70));
        all.add(sBeacon("C0:00:00:00:00:02", "Door beacon", 0x5B01000000000002L, DeviceType.TAG_V2, -50));
        all.add(sBeacon("C0:00:00:00:00:03", "Lab blufi", 0x5B02000000000003L, DeviceType.BLE2WIFI_V2, -60));
        all.add(new Beacon("C0:00:00:00:00:04", "iBeacon", -65, join(FLAGS, ad(0xFF, join(
                new byte[]{0x4C, 0x00, 0x02, 0x15}, uuid(UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0")),
                new byte[]{0x00, 0x07, 0x00, 0x2A, (byte) 0xC5})))));
        all.add(eddystone("C0:00:00:00:00:05", BeaconFactory.EDDYSTONE_FRAME_UID, 0xEE,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0, 0));
        all.add(eddystone("C0:00:00:00:00:06", BeaconFactory.EDDYSTONE_FRAME_URL, 0xEE, 0x01, 'b', 'r', 'a', 0x07));
        all.add(eddystone("C0:00:00:00:00:07", BeaconFactory.EDDYSTONE_FRAME_TLM, 0x00,
                0x0B, 0xB8, 0x19, 0x80, 0, 0, 0x01, 0x00, 0, 0, 0x0E, 0x10));
        mMain.post(new Runnable() {
            @Override
            public void run() {
                advertise();
                mMain.postDelayed(this, 500);
            }
        });
    }

    /**
     * The shadow hands its stored results only to a scan that starts with a matching filter;
     * Android hands every advertisement to a scan without filters, as BeaconService's is. So each
     * beacon on air also goes to the running scans, every half second.
     */
    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            for (Beacon beacon : all) {
                if (beacon.advertising) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon.result());
            }
        }
    }

    /**
     * The host's LE scanner. Android's takes calls from any thread, as BeaconService makes them
     * (its scan thread, its timer and the main thread); Robolectric's shadow keeps the scans in a
     * plain list, so here the calls take turns. The tests' robolectric.properties names it.
     */
    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
        }

        @Implementation
        @Override
        protected synchronized void stopScan(ScanCallback callback) {
            super.stopScan(callback);
        }

        @Override
        public synchronized Set<ScanCallback> getScanCallbacks() {
            return super.getScanCallbacks();
        }
    }

    private Beacon sBeacon(String address, String name, long id, DeviceType type, int rssi) {
        Beacon beacon = new Beacon(address, name, rssi, join(FLAGS, ad(0x03, le16(BeaconFactory.SBEACON_SERVICE_UUID)),
                ad(0x16, join(le16(BeaconFactory.SBEACON_SERVICE_UUID), new byte[]{type.getType()},
                        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(id).array(),
                        new byte[]{0x01, 0x2C, 0x00, 0x00, 0x02, (byte) 0xA0, 0x19, (byte) 0xC8})),
                ad(0x09, name.getBytes(StandardCharsets.UTF_8))));
        beacon.id = id;
        beacon.deviceType = type.getType();
        beacon.properties.put(PROPERTY_SBEACON_ID, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(id).array());
        shadowOf(beacon.device).setGattConnectionInterceptor(beacon::open);
        return beacon;
    }

    private Beacon eddystone(String address, int frame, int... data) {
        byte[] payload = new byte[data.length];
        for (int i = 0; i < data.length; i++) payload[i] = (byte) data[i];
        return new Beacon(address, "Eddystone", -75, join(FLAGS, ad(0x03, le16(BeaconFactory.EDDYSTONE_SERVICE_UUID)),
                ad(0x16, join(le16(BeaconFactory.EDDYSTONE_SERVICE_UUID), new byte[]{(byte) frame}, payload))));
    }

    /** One beacon: its advertisement, and for the connectable ones their state and GATT side. */
    public final class Beacon {
        public final BluetoothDevice device;
        final byte[] record;
        final int rssi;
        /** Cleared, the beacon goes off air (out of range). */
        public volatile boolean advertising = true;
        public long id;
        public volatile String password = "bratavio";
        public volatile boolean speaker, led;
        public volatile int time;
        /** The running firmware image. */
        public volatile FirmwareHeader header = new FirmwareHeader();
        byte deviceType;
        final Map<Integer, byte[]> properties = new HashMap<>();
        final byte[][] rates = new byte[ADVERTISEMENT_TYPES][];
        /** The log: full blocks of 4096 bytes, read in order. */
        public List<byte[]> log = new ArrayList<>();

        private CommandCrypto mSession, mReplyCrypto;
        private byte[] mReply = new byte[0], mChallenge, mLogKey;
        private FirmwareHeader mUpload;
        private int mNextBlock;
        private boolean mRestart;
        private final List<Runnable> mAfterWrite = new ArrayList<>();

        Beacon(String address, String name, int rssi, byte[] record) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            this.rssi = rssi;
            this.record = record;
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result());
            header.setRevision(3);
            header.setMaxSize(0x10000);
            properties.put(PROPERTY_IBEACON, join(uuid(UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0")),
                    new byte[]{0x07, 0x00, 0x2A, 0x00}));
            properties.put(PROPERTY_EDDYSTONE_URL, "https://bratavio.example/".getBytes(StandardCharsets.UTF_8));
            properties.put(PROPERTY_EDDYSTONE_UID, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
            properties.put(PROPERTY_GLOBAL, bytes(le().putInt(60).putInt(1000).putInt(30000).putInt(100)));
            properties.put(PROPERTY_PAIRING_RSSI, new byte[]{-60});
            properties.put(PROPERTY_SLEEP_TIMEOUT, bytes(le().putInt(3600)));
            for (int type = 0; type < ADVERTISEMENT_TYPES; type++) {
                properties.put(PROPERTY_ADVANCED + type, bytes(le().put((byte) 4).put((byte) 0)
                        .putInt(100).putInt(1000).put((byte) 1)));
                rates[type] = new byte[]{1, 0, 1};
            }
            for (int block = 0; block < 2; block++) {
                byte[] data = new byte[4096];
                for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + block);
                log.add(data);
            }
        }

        ScanResult result() {
            return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        }

        /** A new GATT connection: the service is offered and the connection completes. */
        private void open(BluetoothGatt gatt) {
            BluetoothGattService service = new BluetoothGattService(COMBINED_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : new UUID[]{IO_CHARACTERISTIC_UUID, STREAM_CHARACTERISTIC_UUID, UART_CHARACTERISTIC_UUID}) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.setValue(new byte[0]);
                service.addCharacteristic(characteristic);
            }
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(service.getCharacteristic(STREAM_CHARACTERISTIC_UUID));
            shadow.allowCharacteristicNotification(service.getCharacteristic(UART_CHARACTERISTIC_UUID));
            shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), service));
            synchronized (this) {
                mSession = null;
                mReplyCrypto = null;
                mReply = new byte[0];
            }
            mRadio.post(() -> shadow.notifyConnection(device.getAddress()));
        }

        /** Takes one IO frame, decrypted, and leaves its reply (if it has one) for the next read. */
        private synchronized void receive(byte[] frame) {
            if (mSession != null) frame = mSession.encryptTxData(frame);
            mReplyCrypto = mSession;
            if (frame.length == 0) return;
            int op = frame[0] & 0xFF;
            ByteBuffer in = ByteBuffer.wrap(frame, 1, frame.length - 1).order(ByteOrder.LITTLE_ENDIAN);
            if (op == OP_AUTH_CHALLENGE) {
                mChallenge = new byte[16];
                new SecureRandom().nextBytes(mChallenge);
                reply(op, mChallenge);
            } else if (op == OP_AUTH_RESPONSE) {
                byte[] key = CommandCrypto.baseKey(password, null);
                byte[] response = Arrays.copyOfRange(frame, 1, 17);
                boolean accepted = Arrays.equals(response, CommandCrypto.encryptBlock(key, mChallenge));
                reply(op, new byte[]{(byte) (accepted ? 0 : 1)});
                if (accepted) mSession = new CommandCrypto(CommandCrypto.encryptBlock(key, response));
            } else if (op == OP_SET_PASSWORD) {
                password = new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8);
            } else if (op == OP_ALERT) {
                speaker = frame[1] != 0;
                led = frame[2] != 0;
            } else if (op == OP_READ_TIME) {
                reply(op, bytes(le().putInt(time).putShort((short) 1)));
            } else if (op == OP_SET_TIME) {
                time = in.getInt();
            } else if (op == OP_DEVICE_INFO) {
                reply(op, bytes(le().put(deviceType).put(BatteryType.CR2477.getValue()).putInt(401).putInt(0x03)
                        .putInt(0x01)));
            } else if (op == OP_FIRMWARE_HEADER) {
                reply(op, frame[1] == 0 ? join(new byte[]{0}, header.toByteArray()) : new byte[]{frame[1]});
            } else if (op == OP_READ_PROPERTY) {
                byte[] value = properties.get(frame[1] & 0xFF);
                reply(op, join(new byte[]{frame[1]}, value == null ? new byte[0] : value));
            } else if (op == OP_WRITE_PROPERTY) {
                properties.put(frame[1] & 0xFF, Arrays.copyOfRange(frame, 2, frame.length));
            } else if (op == OP_SETTINGS && frame[1] == 0x02 && frame.length == 3) {
                reply(op, join(new byte[]{0x02, frame[2]}, rates[frame[2]]));
            } else if (op == OP_SETTINGS && frame[1] == 0x02) {
                rates[frame[2]] = Arrays.copyOfRange(frame, 3, 6);
            } else if (op == OP_DATA_LOG) {
                dataLog(frame);
            } else if (op == OP_BLUFI_STATUS) {
                reply(op, blufiStatus());
            } else if (op == OP_FIRMWARE_START) {
                mUpload = new FirmwareHeader(frame, 1);
                mNextBlock = 0;
                reply(op, new byte[]{(byte) (header.canLoadFirmware(mUpload) ? 0 : 1)});
            } else if (op == OP_FIRMWARE_BLOCK && mUpload != null && (in.getShort() & 0xFFFF) == mNextBlock) {
                mNextBlock++;
            } else if (op == OP_FIRMWARE_FINISH) {
                boolean done = mUpload != null && mNextBlock > 0;
                reply(op, new byte[]{(byte) (done ? 0 : 1)});
                if (done) {
                    header = mUpload;
                    mUpload = null;
                    mRestart = true;
                }
            }
        }

        /**
         * The log read of BratavioServiceUUIDs: information, key, then blocks on the stream. The
         * log holds full blocks; the last block is the one being filled, which has no data yet.
         */
        private void dataLog(byte[] frame) {
            if (frame.length == 1) {
                log.clear();
            } else if (frame[1] == 0x01) {
                reply(OP_DATA_LOG, bytes(le().put((byte) 0x01).putShort((short) 1).put((byte) log.size())
                        .put((byte) log.size())));
            } else if (frame[1] == 0x07) {
                mLogKey = Arrays.copyOfRange(frame, 2, 34);
            } else if (frame[1] == 0x08) {
                int index = frame[2] & 0xFF;
                byte[] iv = Arrays.copyOfRange(frame, 4, 20);
                byte[] data = index < log.size() ? sealed(log.get(index), iv) : new byte[]{(byte) 0xFE};
                for (int at = 0; at < data.length; at += 100) {
                    byte[] chunk = Arrays.copyOfRange(data, at, Math.min(data.length, at + 100));
                    mAfterWrite.add(() -> notifyPhone(STREAM_CHARACTERISTIC_UUID, chunk));
                }
            }
        }

        /** A log block as it goes on the stream: AES-CFB, then its AES-CBC-MAC. */
        private byte[] sealed(byte[] block, byte[] iv) {
            try {
                Cipher cfb = Cipher.getInstance("AES/CFB/NoPadding");
                cfb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mLogKey, 0, 16, "AES"), new IvParameterSpec(iv));
                Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
                cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mLogKey, 16, 16, "AES"), new IvParameterSpec(new byte[16]));
                byte[] mac = cbc.doFinal(block);
                return join(cfb.doFinal(block), Arrays.copyOfRange(mac, mac.length - 16, mac.length));
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private byte[] blufiStatus() {
            ByteBuffer status = le().putShort((short) 3).put((byte) 1).putShort((short) 2).put((byte) 1)
                    .put((byte) 1).put((byte) -48).put((byte) -52).put(new byte[]{10, 0, 0, 20, 10, 0, 0, 1})
                    .put(new byte[]{(byte) 255, (byte) 255, (byte) 255, 0, 10, 0, 0, 1}).putInt(1200).putInt(1100)
                    .putShort((short) 1100).putShort((short) 2);
            for (String text : new String[]{"Bratavio Lab", "portal.example", "https", device.getAddress(), "1200", "1100"}) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                status.put((byte) bytes.length).put(bytes);
            }
            return bytes(status);
        }

        private void reply(int op, byte[] payload) {
            mReply = join(new byte[]{(byte) op}, payload);
        }

        /** The reply as read, under the session of the frame it answers. */
        private synchronized byte[] read() {
            return mReplyCrypto == null ? mReply : mReplyCrypto.decryptRxData(mReply);
        }

        private Link mLink;

        private void notifyPhone(UUID characteristic, byte[] value) {
            BluetoothGattCharacteristic target = mLink.service.getCharacteristic(characteristic);
            target.setValue(value);
            mLink.app.onCharacteristicChanged(mLink.gatt, target);
        }

        /** The beacon's end of one connection, between the shadow and the app's callback. */
        private final class Link extends BluetoothGattCallback {
            final BluetoothGattCallback app;
            final BluetoothGattService service;
            final BluetoothGatt gatt;
            volatile boolean connected;

            Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service) {
                this.gatt = gatt;
                this.app = app;
                this.service = service;
                mLink = this;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                connected = state == BluetoothProfile.STATE_CONNECTED;
                mRadio.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mRadio.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                boolean answered = c.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                List<Runnable> after;
                synchronized (Beacon.this) {
                    if (c.getUuid().equals(IO_CHARACTERISTIC_UUID)) receive(value);
                    // A loopback sits on the UART lines: what the phone writes comes back.
                    if (c.getUuid().equals(UART_CHARACTERISTIC_UUID)) {
                        mAfterWrite.add(() -> notifyPhone(UART_CHARACTERISTIC_UUID, value));
                    }
                    after = new ArrayList<>(mAfterWrite);
                    mAfterWrite.clear();
                }
                if (answered) mRadio.post(() -> app.onCharacteristicWrite(g, c, status));
                // Notifications end with the connection.
                for (Runnable runnable : after) mRadio.post(() -> {
                    if (connected) runnable.run();
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                boolean restart;
                synchronized (Beacon.this) {
                    if (c.getUuid().equals(IO_CHARACTERISTIC_UUID)) c.setValue(read());
                    restart = mRestart;
                    mRestart = false;
                }
                mRadio.post(() -> app.onCharacteristicRead(g, c, status));
                // The new firmware image runs after a restart, which ends the connection.
                if (restart) mRadio.post(() -> shadowOf(g).notifyDisconnection(device.getAddress()));
            }
        }
    }

    private static final byte[] FLAGS = ad(0x01, new byte[]{0x06});

    private static ByteBuffer le() {
        return ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] le16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static byte[] uuid(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** One AD structure: length, type, data. */
    private static byte[] ad(int type, byte[] data) {
        return join(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

}
