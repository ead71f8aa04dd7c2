/*
 * Runs a bound Android service that clients drive through Messenger messages, both for BLE beacon
 * scanning and for GATT sessions with single devices. ScanHandler dispatches each incoming what
 * code. Scan results pass through a HandlerThread into mBeacons and out to every scan listener,
 * while a five-second timer reports invisible beacons and restarts the scan. CONNECT builds or
 * reuses one CommandCoordinator per device address, and HANDLE_COMMAND turns arg1 codes into
 * commands queued on it. The coordinator answers through the CommandCoordinatorListener callbacks,
 * which reach only the Messenger registered for that address, so a client registers with its
 * address before connecting or the replies are logged and dropped.
 */
package com.bratavio.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.sdk.beacons.Beacon;
import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.BeaconType;
import com.bratavio.sdk.beacons.BlufiConfig;
import com.bratavio.sdk.beacons.CommandCompletion;
import com.bratavio.sdk.beacons.ProgressListener;
import com.bratavio.sdk.beacons.UartReadCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Incoming messages run on the main thread, where Android constructs services, because ScanHandler
 * and toggledScanningHandler use the no-argument Handler constructor. Scan results are processed
 * on the scanning thread and visibility ticks on a Timer thread.
 */
public class BeaconService extends Service implements CommandCoordinatorListener {

    /**
     * WRITE_CONFIGURATION, CONNECT, DISCONNECT and HANDLE_COMMAND are what codes handled by
     * ScanHandler; ON_WRITE, ON_READ, ON_STATE_CHANGE and ON_COMMAND_COMPLETE are what codes sent
     * back to the per-device Messenger.
     */
    public static final int WRITE_CONFIGURATION = 101;
    public static final int ON_WRITE = 102;
    public static final int ON_READ = 103;

    /**
     * Reply what code for command results and progress: arg1 holds the command or progress code,
     * and arg2 holds the error where one is reported.
     */
    public static final int ON_COMMAND_COMPLETE = 111;

    public static final int ON_STATE_CHANGE = 107;
    public static final int CONNECT = 105;
    public static final int DISCONNECT = 106;
    /**
     * Command codes from here on travel in arg1 of HANDLE_COMMAND and of ON_COMMAND_COMPLETE.
     * DISCOVER_COMMAND shares the value 9 with UPDATE_SCANNER, but that one is a what code, so
     * ScanHandler and handleBeaconCommand never compare the two with each other.
     */
    public static final int DISCOVER_COMMAND = 9;
    public static final int HANDLE_COMMAND = 110;
    public static final int ALERT_COMMAND = 200;
    public static final int PASSWORD_COMMAND = 201;
    public static final int DEVICE_TIME_COMMAND = 202;
    public static final int DATA_LOG_READ_COMMAND = 203;
    public static final int READ_COMMAND = 205;
    public static final int WRITE_COMMAND = 206;
    public static final int WRITE_READ_COMMAND = 207;
    public static final int WROTE_NO_RESPONSE_COMMAND = 208;


    /**
     * FW_PROGRESS and DATA_LOG_PROGRESS are arg1 values of ON_COMMAND_COMPLETE messages carrying a
     * double under progress, one message per progress callback.
     */
    public static final int FW_UPDATE = 209;
    public static final int FW_PROGRESS = 210;
    public static final int NOTIFICATION_CONFIG = 211;
    public static final int ON_NOTIFICATION_CHANGE = 212;
    public static final int ON_NOTIFICATION_CONFIG_CHANGE = 213;

    public static final int BLUFI_CFG = 214;

    public static final int UART_WRITE = 215;

    public static final int UART_READ = 216;

    /**
     * arg1 of the ON_COMMAND_COMPLETE message sent for each chunk the UART subscription receives,
     * with the bytes under data.
     */
    public static final int UART_READ_NOTIFY = 217;


    /**
     * Bundle keys under which requests carry the ParcelUuid of the target service and
     * characteristic.
     */
    private static final String SERVICE_UUID = "serviceUUID";
    private static final String CHARACTERISITIC_UUID = "characteristicUUID";
    public static final int DATA_LOG_PROGRESS = 204;

    // Beacon Scanner Messages
    public static final int START_SCAN = 1;
    public static final int STOP_SCAN = 2;
    /**
     * ON_FOUND, ON_LOST and ON_DISTANCE_CHANGE go to every scan listener with the numeric beacon
     * type in arg1 and the Beacon parcel under Beacon.
     */
    public static final int ON_FOUND = 3;
    public static final int ON_LOST = 4;
    /**
     * REGISTER_CLIENT and UNREGISTER_CLIENT take the client's Messenger from replyTo; an address
     * in the bundle selects a device client instead of a scan listener.
     */
    public static final int REGISTER_CLIENT = 5;
    public static final int UNREGISTER_CLIENT = 6;
    /**
     * ON_FAIL carries an error code in arg1, among them 40404 when Bluetooth is unavailable, 40405
     * when location permission is missing, the platform's scan failure code, and -1010 sent to a
     * device client when discovery finds no GATT.
     */
    public static final int ON_FAIL = 7;
    public static final int ON_DISTANCE_CHANGE = 8;
    public static final int UPDATE_SCANNER = 9;
    private static final String TAG = BeaconService.class.getName();
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private Timer visibilityTimer;
    /**
     * Set by startScanning only after the Bluetooth check passes, and cleared by stopScanning; the
     * visibility timer cancels itself when a tick finds this false.
     */
    private boolean mScanning;
    /**
     * Messenger per device address that receives connection, configuration and command replies
     * from that device's coordinator. One client per address: a later registration replaces the
     * earlier one.
     */
    private HashMap<String, Messenger> mCoordinatorClients = new HashMap<>();
    /**
     * One coordinator per device address, added by CONNECT and removed only in onDisconnect; while
     * present, CONNECT reuses it and commands for that address go to it.
     */
    private HashMap<String, CommandCoordinator> mConnectedDevices = new HashMap<>();
    /**
     * Scan listeners; every beacon event and scan error goes to each of them.
     */
    private List<Messenger> mClients = new CopyOnWriteArrayList<>();
    /**
     * Beacons seen since the service started, keyed address-typeString, so one device advertising
     * two beacon types gives two entries. Written only on the scanning thread, and no code here
     * removes entries.
     */
    private ConcurrentHashMap<String, Beacon> mBeacons = new ConcurrentHashMap<>();
    private BeaconFactory mBeaconFactory = new BeaconFactory();
    /**
     * Binder handed to clients by onBind; every incoming message lands in ScanHandler on the main
     * thread.
     */
    final Messenger mMessenger = new Messenger(new ScanHandler(this));
    /**
     * Null until the first startScanning that passes the Bluetooth check, which creates it once
     * the thread has started.
     */
    private Handler mScanningHandler = null;
    /**
     * Started once and never quit; scan results are parsed and stored on it.
     */
    final HandlerThread mScanningHandlerThread = new HandlerThread("ScanningHandler");
    private ClassLoader mClassLoader;
    /**
     * Last configuration passed to buildMessageForConfiguration, from whichever device reported
     * it; FW_UPDATE hands it to the coordinator it targets.
     */
    private InternalBeaconConfiguration mInternalBeaconConfiguration;
    /**
     * Each start method checks the SDK level, so at most one scanner starts: the adapter callback
     * from JELLY_BEAN_MR2 up to Lollipop, the BluetoothLeScanner from Lollipop on, and neither
     * below JELLY_BEAN_MR2.
     */
    private Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {

            startJellybeanMR2Scanning();
            startLollipopScanning();

        }
    };
    /**
     * Main-thread handler; the visibility timer posts its delayed scan restart here so
     * startScanning runs on the same thread as START_SCAN.
     */
    private Handler toggledScanningHandler = new Handler();
    /**
     * The UART read command from the latest UART_READ of each device address. While set, that
     * device's UART writes go through it. The device's disconnect clears it.
     */
    private HashMap<String, UartReadCommand> mUartReadCommands = new HashMap<>();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // Class loader of the com.bratavio.sdk package, set on bundles that carry SDK
            // Parcelables. onStartCommand runs only when the service is started, not when it is
            // only bound. If it never runs or the package is not found, this stays null.
            mClassLoader = this.createPackageContext("com.bratavio.sdk",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY)
                    .getClassLoader();

        } catch (PackageManager.NameNotFoundException e) {

            Logger.e(TAG, Log.getStackTraceString(e));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * The scanning thread is left running: the beacons built on it get their messages there.
     */
    @Override
    public void onDestroy() {
        stopVisibilityTimer();
        stopScanning();
        super.onDestroy();
    }

    /**
     * getData creates an empty Bundle when the message has none, so the presence of the address
     * key decides between a device client and a scan listener. The same Messenger registered twice
     * as a listener is added twice and gets each event twice.
     */
    private void registerClient(Message msg) {

        if (msg.getData() != null) {

            String address = msg.getData().getString("address");

            if (address != null) {

                Log.v(TAG, "adding to coordinator clients" + address);
                mCoordinatorClients.put(address, msg.replyTo);
                return;
            }
        }

        this.mClients.add(msg.replyTo);
    }

    /**
     * Mirrors registerClient. List.remove drops only the first matching scan listener.
     */
    private void unregisterClient(Message msg) {

        if (msg.getData() != null) {

            String address = msg.getData().getString("address");

            if (address != null) {

                mCoordinatorClients.remove(address);
                return;
            }

        }

        this.mClients.remove(msg.replyTo);
    }

    /**
     * The scan itself starts later, on the scanning thread, through mScanRunnable. When Bluetooth
     * is unavailable this returns with mScanning unchanged, after isBluetoothAvailable has sent
     * error 40404.
     */
    private void startScanning() {

        if (!isBluetoothAvailable()) {

            Logger.e(TAG, "bluetooth is unavaliable");
            return;
        }

        // Thread.start may be called only once, so the thread is started only while still NEW;
        // getLooper blocks until the thread has its Looper.
        if (mScanningHandlerThread.getState() == Thread.State.NEW) {

            mScanningHandlerThread.start();
            mScanningHandler = new Handler(mScanningHandlerThread.getLooper());
        }

        mScanning = true;

        mScanningHandler.post(mScanRunnable);
    }

    /**
     * Returns true without any call when the adapter is already in the requested state; otherwise
     * returns the result of enable or disable, which only starts the change.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = adapter.isEnabled();

        if (enable && !isEnabled) {

            Log.e(TAG, "bring up the ble stack");
            return adapter.enable();

        } else if (!enable && isEnabled) {

            Log.e(TAG, "bring down the ble stack");
            return adapter.disable();

        }
        return true;
    }

    /**
     * Works before any scan has started: each stop method checks for its callback, and the null
     * check covers a thread never started. Removing mScanRunnable cancels a start that is still
     * queued.
     */
    private void stopScanning() {
        mScanning = false;

        stopJellybeanMR2Scanning();
        stopLollipopScanning();

        if (mScanningHandler != null)
            mScanningHandler.removeCallbacks(mScanRunnable);
    }

    /**
     * Uses the cached LeScanCallback, so stopLeScan later receives the same object the scan was
     * started with.
     */
    private void startJellybeanMR2Scanning() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            mBluetoothAdapter.startLeScan(getLeScanCallback());
        }
    }

    private void stopJellybeanMR2Scanning() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            if (mLeScanCallback != null) {

                mBluetoothAdapter.stopLeScan(getLeScanCallback());
            }
        }
    }

    /**
     * On M and later without coarse location permission, scan listeners get error 40405 and no
     * scan starts.
     */
    private void startLollipopScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!checkPermissions()) {
                    Logger.i(TAG, "Insufficient Permissions");

                    notifyClientsOfError(40405);
                    return;
                }
            }

            startLollipopScanner();
        }
    }

    /**
     * Nothing to stop until getScanCallback has created the callback. IllegalStateException and
     * NullPointerException from the scanner are logged, not thrown into onDestroy, STOP_SCAN or a
     * timer tick.
     */
    private void stopLollipopScanning() {

        if (this.mScanCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                try {

                    if (getScanner() != null) {

                        try {
                            getScanner().stopScan(this.getScanCallback());

                        } catch (NullPointerException e) {

                            Logger.e(TAG, "Unexpedted NPE: Cannot stop scan");
                        }
                    }

                } catch (IllegalStateException ex) {

                    Logger.i(TAG, Log.getStackTraceString(ex));
                }

            }
        }
    }

    /**
     * checkSelfPermission exists from API 23, and startLollipopScanning calls this only on M and
     * later.
     */
    public boolean checkPermissions() {

        return (this.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * The filter list is empty, so every advertisement is delivered and BeaconFactory decides what
     * counts as a beacon.
     */
    private void startLollipopScanner() {
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        if (getScanner() != null)
            getScanner().startScan(filters, settings, getScanCallback());
    }

    /**
     * Pulls the device, RSSI and raw advertisement bytes out of the platform result and joins the
     * path used by the pre-Lollipop callback.
     */
    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();

        byte[] scanRecord = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanRecord = result.getScanRecord().getBytes();
        }

        handleScanResult(device, rssi, scanRecord);
    }

    /**
     * Scan callbacks arrive on platform threads; posting moves every lookup and write of mBeacons
     * onto the scanning thread, so the check-then-put below never races with another result.
     * mScanningHandler is created before any scan starts, so it is set here.
     */
    private void handleScanResult(final BluetoothDevice device,
                                  final int rssi, final byte[] data) {

        mScanningHandler.post(new Runnable() {
            @Override
            public void run() {

                String address = device.getAddress();
                // A null result means the advertisement is not a recognised beacon, and it is
                // ignored.
                Beacon beacon = mBeaconFactory.getBeacon(data, device);

                if (beacon != null) {

                    // The key is the device address, a hyphen and the type string; the SBeacon
                    // type, for example, gives address-SBeacon, the form updateRSSIForDevice looks
                    // up.
                    String reference = address + "-" + beacon.getTypeString();

                    // First sighting: the new object is stored and announced with ON_FOUND. Later
                    // sightings keep the stored object and refresh it from the raw bytes, so
                    // clients get ON_DISTANCE_CHANGE for the same beacon identity.
                    if (!mBeacons.containsKey(reference)) {

                        beacon.setRSSI(rssi);
                        beacon.setLastSeen(System.currentTimeMillis());

                        mBeacons.put(reference, beacon);

                        notifyFoundBeacon(beacon);

                    } else {

                        Beacon knownBeacon = mBeacons.get(reference);
                        knownBeacon.updateProperties(data);
                        knownBeacon.setRSSI(rssi);
                        knownBeacon.setLastSeen(System.currentTimeMillis());

                        notifyBeaconChange(knownBeacon);

                    }


                }
            }
        });

    }


    /**
     * Only the entry with type string SBeacon for this address is touched; the key must match the
     * one built in handleScanResult.
     */
    private void updateRSSIForDevice(BluetoothDevice device, int rssi) {

        String reference = device.getAddress();

        if (mBeacons.containsKey(reference + "-SBeacon")) {

            Beacon beacon = mBeacons.get(reference + "-SBeacon");

            beacon.setRSSI(rssi);

            notifyBeaconChange(beacon);
        }
    }

    /**
     * A live view of the map's values; iteration from the timer thread is weakly consistent and
     * may or may not see entries added during it.
     */
    private Collection<Beacon> getAllBeacons() {
        return mBeacons.values();
    }

    /**
     * Cached after the first call; reads mBluetoothAdapter, which isBluetoothAvailable sets.
     */
    private BluetoothLeScanner getScanner() {
        if (mScanner == null) {
            mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        return mScanner;
    }

    /**
     * Also refreshes mBluetoothAdapter, which the scanners and deviceForMessage read. Scan
     * listeners get ON_FAIL 40404 when there is no manager, no adapter, or the adapter is off.
     */
    private boolean isBluetoothAvailable() {

        boolean isAvailable = false;

        BluetoothManager bluetoothManager = (BluetoothManager)
                getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {

            mBluetoothAdapter = bluetoothManager.getAdapter();

            if (mBluetoothAdapter != null) {

                if (mBluetoothAdapter.isEnabled()) {

                    isAvailable = true;
                }
            }
        }

        if (!isAvailable) {
            notifyClientsOfError(40404);
        }


        return isAvailable;
    }

    private void notifyFoundBeacon(Beacon beacon) {

        sendBeaconMessage(beacon, ON_FOUND);
    }

    private void notifyLostBeacon(Beacon beacon) {

        sendBeaconMessage(beacon, ON_LOST);
    }

    private void notifyBeaconChange(Beacon beacon) {

        sendBeaconMessage(beacon, ON_DISTANCE_CHANGE);
    }

    /**
     * arg1 carries the numeric beacon type from BeaconType.rawValue, so clients can branch without
     * unparcelling. mClassLoader is null when onStartCommand never ran or the package lookup
     * failed.
     */
    private void sendBeaconMessage(Beacon beacon, int what) {

        Message msg = Message.obtain(null, what);

        msg.arg1 = BeaconType.rawValue(beacon.getTypeString());

        msg.getData().setClassLoader(mClassLoader);
        msg.getData().putParcelable("Beacon", beacon);

        sendMessage(msg);
    }

    private void sendMessage(Message msg) {
        // Runs on the scanning and timer threads while clients register on the main thread, so
        // mClients is a copy-on-write list. Dead clients are collected and removed after the loop.
        // Other RemoteExceptions are logged and the client is kept.
        List<Messenger> deadClients = new ArrayList<>();

        for (Messenger client : mClients) {

            try {

                client.send(msg);

            } catch (RemoteException e) {

                if (e instanceof DeadObjectException) {
                    // The client is dead; it is removed from the list after the loop.
                    deadClients.add(client);
                }

                Logger.e(TAG, Log.getStackTraceString(e));
            }
        }

        if (deadClients.size() > 0) {
            mClients.removeAll(deadClients);
        }
    }

    /**
     * Goes to scan listeners only, not to device clients.
     */
    private void notifyClientsOfError(int errorCode) {
        Message msg = Message.obtain(null, ON_FAIL);
        msg.arg1 = errorCode;
        sendMessage(msg);
    }

    /**
     * Any running timer is cancelled first, so repeated START_SCAN messages leave one timer. Ticks
     * start with zero delay and repeat every 5000 ms; each stops the scan and posts a restart 1000
     * ms later, giving scan windows of about four seconds. The first tick follows START_SCAN's own
     * start, so that scan is cut short and resumes a second later.
     */
    private void startVisibilityTimer() {

        stopVisibilityTimer();

        visibilityTimer = new Timer();
        visibilityTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // False after STOP_SCAN, or when a posted restart found Bluetooth unavailable:
                // with Bluetooth switched off, the restart returns early and the next tick ends
                // the timer.
                if (!mScanning) {
                    stopVisibilityTimer();
                    return;
                }

                // Invisible beacons stay in mBeacons, so one whose isVisible keeps returning false
                // is reported ON_LOST again on every tick.
                for (Beacon beacon : getAllBeacons()) {
                    if (!beacon.isVisible()) {
                        notifyLostBeacon(beacon);
                    }
                }

                stopScanning();

                toggledScanningHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        startScanning();

                    }
                }, 1000);


            }
        }, 0, 5000);

    }

    /**
     * A cancelled Timer cannot schedule again, so the field is nulled and the next start creates a
     * new one. A restart that a tick has posted is dropped too.
     */
    private void stopVisibilityTimer() {
        toggledScanningHandler.removeCallbacksAndMessages(null);

        if (visibilityTimer != null) {
            visibilityTimer.cancel();
            visibilityTimer.purge();
            visibilityTimer = null;
        }
    }

    /**
     * Created once and reused, so stopScan receives the same callback that startScan registered.
     * Failures go to scan listeners with the platform's error code in arg1.
     */
    private ScanCallback getScanCallback() {

        if (mScanCallback == null) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleScanResult(result);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.e(TAG, "onScanFailed: " + errorCode);

                    notifyClientsOfError(errorCode);
                }
            };
        }

        return mScanCallback;

    }

    private BluetoothAdapter.LeScanCallback getLeScanCallback() {

        if (mLeScanCallback == null) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {

                    handleScanResult(device, rssi, scanRecord);
                }
            };
        }

        return mLeScanCallback;

    }


    /**
     * Swaps the parcelled device for the adapter's own instance for the same address. Any
     * exception keeps the parcelled one: with nothing under device the result is null, and before
     * any scan mBluetoothAdapter is null, so the parcelled device is returned as is.
     */
    private BluetoothDevice deviceForMessage(Message msg) {

        BluetoothDevice device = msg.getData().getParcelable("device");

        try {
            device = mBluetoothAdapter.getRemoteDevice(device.getAddress());

        } catch (Exception ex) {


        }

        return device;
    }

    /**
     * When a coordinator already exists for the address it replaces the one built here, so this
     * message's password and key go unused. If the link is up, the request only advances the
     * existing session and returns; otherwise the reused or new coordinator gets a ConnectCommand.
     */
    private void connect(Message msg) {

        BluetoothDevice device = this.deviceForMessage(msg);

        String password = msg.getData().getString("password");
        byte[] key = msg.getData().getByteArray("encryptionKey");
        boolean isProvisioning = msg.getData().getBoolean("provisioning");

        if (device == null) {

            Logger.e(TAG, "connect device null");
            return;
        }

        CommandCoordinator commandCoordinator = new CommandCoordinator(password, key, device,
                mBluetoothAdapter, this);

        if (mConnectedDevices.get(device.getAddress()) != null) {

            commandCoordinator = mConnectedDevices.get(device.getAddress());

            // Asks the system for the GATT link state, which can differ from the coordinator's own
            // isConnected. A live link with an unconnected coordinator restarts authentication, an
            // authenticated one rereads the configuration, and a provisioning request on an
            // unauthenticated one gets an immediate ON_READ with no configuration.
            if (isConnected(commandCoordinator.getDevice())) {

                Logger.i(TAG, "device is already connected");

                if (!commandCoordinator.isConnected()) {

                    commandCoordinator.enqueueAuthenticationCommands();

                } else if (commandCoordinator.isAuthenticated()) {

                    commandCoordinator.enqueueReadConfigurationCommands();

                } else if (isProvisioning) {

                    this.onConnect(null, commandCoordinator);
                }

                return;
            }

        } else if (isConnected(device)) {

            // A link exists but no coordinator: authentication commands are queued before the
            // ConnectCommand below.
            Logger.i(TAG, "device is already connected, without coordinator being connected");

            commandCoordinator.enqueueAuthenticationCommands();
        }

        Logger.i(TAG, "connecting to device");

        commandCoordinator.setProvisioning(isProvisioning);
        commandCoordinator.enqueueCommand(new ConnectCommand());

        // Stored whether or not the connection succeeds; onFail leaves it, and only onDisconnect
        // removes it.
        mConnectedDevices.put(device.getAddress(), commandCoordinator);
    }

    private BluetoothManager getBluetoothManager() {

        return (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Uses the system connection state for the GATT profile, not the coordinator's view.
     */
    private boolean isConnected(BluetoothDevice device) {

        int state = getBluetoothManager()
                .getConnectionState(device, BluetoothProfile.GATT);

        Logger.i(TAG, "device state: " + state);

        return (state == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Only asks the coordinator to disconnect; the map entries go when it reports onDisconnect, so
     * until then CONNECT still finds it. Addresses without a coordinator are ignored.
     */
    private void disconnect(Message msg) {

        BluetoothDevice device = this.deviceForMessage(msg);

        if (device == null) {

            Logger.e(TAG, "disconnect device is null");
            return;
        }

        CommandCoordinator commandCoordinator =
                mConnectedDevices.get(device.getAddress());

        if (commandCoordinator != null) {

            Logger.d(TAG, "Disconnecting: " + commandCoordinator);
            commandCoordinator.disconnect();
        }

    }

    private void writeConfiguration(Message msg) {
        // The bundle holds a BeaconConfiguration, which needs this service's class loader to
        // unparcel. Without a coordinator for the address, the request is dropped with no reply.
        msg.getData().setClassLoader(this.getClass().getClassLoader());

        BluetoothDevice device = this.deviceForMessage(msg);

        if (device == null) {

            return;
        }

        BeaconConfiguration configuration =
                msg.getData().getParcelable("config");

        CommandCoordinator commandCoordinator =
                mConnectedDevices.get(device.getAddress());

        if (commandCoordinator != null) {
            commandCoordinator.writeConfiguration(configuration);
        }
    }

    /**
     * Replies go only to the Messenger registered for the coordinator's address; with none, the
     * message is logged and lost. A dead client is removed, while other send failures keep it.
     */
    private void sendMessageToClient(CommandCoordinator coordinator, Message msg) {

        Messenger client = mCoordinatorClients.get(coordinator.getDevice().getAddress());

        if (client != null) {

            try {

                client.send(msg);

            } catch (RemoteException e) {

                Logger.e(TAG, Log.getStackTraceString(e));

                if (e instanceof DeadObjectException) {
                    // The client is dead; drop its messenger.
                    mCoordinatorClients.remove(coordinator.getDevice().getAddress());
                }
            }
        } else {

            Log.e(TAG, "Messenger is null for device:" + coordinator.getDevice().getAddress());
        }

    }

    /**
     * The command code in arg1 picks the handler. Codes not listed, and requests for addresses
     * without a coordinator, are ignored with no reply.
     */
    private void handleBeaconCommand(Message msg) {

        msg.getData().setClassLoader(this.getClass().getClassLoader());

        BluetoothDevice device = this.deviceForMessage(msg);

        if (device == null) {

            return;
        }

        CommandCoordinator commandCoordinator = mConnectedDevices.get(device.getAddress());

        if (commandCoordinator == null) {

            return;
        }

        switch (msg.arg1) {
            case DISCOVER_COMMAND:

                handleDiscoverCommand(commandCoordinator, msg);

                break;

            case ALERT_COMMAND:

                handleAlertCommand(commandCoordinator, msg);

                break;

            case PASSWORD_COMMAND:

                handlePasswordCommand(commandCoordinator, msg);

                break;

            case DEVICE_TIME_COMMAND:

                handleDeviceTimeCommand(commandCoordinator, msg);

                break;

            case DATA_LOG_READ_COMMAND:

                // arg2 is the data log type; 1 turns on autoClear, and any other value leaves it
                // off.
                handleDataLogReadCommand(commandCoordinator, msg.arg2);

                break;

            case FW_UPDATE:

                handleUpdateFirmwareCommand(commandCoordinator, msg);

                break;
            case READ_COMMAND:

                handleReadCommand(commandCoordinator, msg);

                break;

            case WRITE_COMMAND:

                handleWriteCommand(commandCoordinator, msg);

                break;

            case WRITE_READ_COMMAND:

                handleWriteReadCommand(commandCoordinator, msg);

                break;

            case WROTE_NO_RESPONSE_COMMAND:

                handleWriteNoResponseCommand(commandCoordinator, msg);
                break;

            case BLUFI_CFG:

                handleBlufiConfigCommand(commandCoordinator, msg);

                break;
            case UART_WRITE:

                handleUartWriteCommand(commandCoordinator, msg);

                break;
            case UART_READ:

                handleUartReadCommand(commandCoordinator);

                break;
        }


    }

    /**
     * Bundle.getBoolean returns false for a missing key, so an absent flag turns that output off.
     */
    private void handleAlertCommand(CommandCoordinator coordinator,
                                    Message msg) {

        coordinator.enqueueCommand(new AlertCommand(msg.getData().getBoolean("speaker"),
                msg.getData().getBoolean("led")));
    }


    /**
     * Results come back two ways: each received chunk as UART_READ_NOTIFY, and the subscribed
     * completion as a UART_READ command completion. Storing it replaces any earlier subscription
     * for the address, so later UART_WRITE requests use the newest one.
     */
    private void handleUartReadCommand(final CommandCoordinator coordinator) {

        UartReadCommand uartReadCommand = new UartReadCommand();
        uartReadCommand.setContext(getApplicationContext());

        uartReadCommand.setUartReadCallback(new UartReadCallback() {
            @Override
            public void onDataRecieved(byte[] data) {

                Message msg = Message.obtain(null, ON_COMMAND_COMPLETE);
                msg.arg1 = UART_READ_NOTIFY;
                msg.getData().putByteArray("data", data);
                sendMessageToClient(coordinator, msg);

            }
        });

        uartReadCommand.setSubscribedCompletion(
                (result, error) -> onCommandComplete(UART_READ, error, result, coordinator, 0));
        mUartReadCommands.put(coordinator.getDevice().getAddress(), uartReadCommand);

        coordinator.enqueueCommandWithCompletion(uartReadCommand);
    }

    private void handleUartWriteCommand(final CommandCoordinator coordinator, Message msg) {

        byte[] data = msg.getData().getByteArray("data");
        UartReadCommand uartReadCommand = mUartReadCommands.get(coordinator.getDevice().getAddress());

        // While the device's read subscription exists, the write goes through it and its
        // completion is reported as UART_WRITE.
        if (uartReadCommand != null) {

            uartReadCommand.sendData(data, new CommandCompletion() {
                @Override
                public void onComplete(Object result, int error) {

                    onCommandComplete(UART_WRITE, error, result, coordinator, 0);
                }
            });

        } else {

            // enqueue command to write data as not subscribed to uart.
            UartWriteCommand command = new UartWriteCommand(data);
            coordinator.enqueueCommandWithCompletion(command);
        }

    }

    /**
     * The request bundle is not read; only the status command is queued.
     */
    private void handleBlufiConfigCommand(final CommandCoordinator coordinator, Message msg) {

        BlufiStatusCommand command = new BlufiStatusCommand();
        coordinator.enqueueCommandWithCompletion(command);

    }

    private void handlePasswordCommand(CommandCoordinator coordinator,
                                       Message msg) {

        coordinator.configurePassword(msg.getData().getString("password"));
    }

    /**
     * time is 0 when the bundle has no time key.
     */
    private void handleDeviceTimeCommand(CommandCoordinator coordinator, Message msg) {

        DeviceTimeCommand command = new DeviceTimeCommand(msg.getData().getInt("time"));

        coordinator.enqueueCommandWithCompletion(command);
    }

    /**
     * The coordinator receives mInternalBeaconConfiguration before the path check, so even a
     * request with no firmware path replaces its configuration. That field holds the configuration
     * last reported by any device, or null if none was. forced allows a downgrade, and progress
     * goes to the device client as FW_PROGRESS.
     */
    private void handleUpdateFirmwareCommand(final CommandCoordinator coordinator,
                                             final Message msg) {

        String firmwarePath = msg.getData().getString("firmwarePath");
        String firmwareName = msg.getData().getString("firmwareName");
        boolean forced = msg.getData().getBoolean("forced");

        Log.i(TAG, "InternalBeaconConfig: " + mInternalBeaconConfiguration);
        coordinator.setConfiguration(mInternalBeaconConfiguration);

        if (firmwarePath == null) {

            Log.e(TAG, "No firmware file supplied");
            return;
        }

        UpdateFirmwareCommand firmwareCommand = new UpdateFirmwareCommand(firmwarePath,
                firmwareName);
        firmwareCommand.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(double progress) {

                Message message = Message.obtain(null, ON_COMMAND_COMPLETE);
                message.arg1 = FW_PROGRESS;
                message.getData().putDouble("progress", progress);
                sendMessageToClient(coordinator, message);

            }
        });

        firmwareCommand.setAllowsDowngrade(forced);
        firmwareCommand.setContext(getApplicationContext());

        coordinator.enqueueCommandWithCompletion(firmwareCommand);
    }


    private void handleDataLogReadCommand(final CommandCoordinator coordinator, int type) {

        ReadDataLog readDataLog = new ReadDataLog();

        readDataLog.autoClear = type == 1;

        readDataLog.setContext(this.getApplicationContext());

        // Each progress callback becomes its own DATA_LOG_PROGRESS message to the device client.
        readDataLog.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(double progress) {

                Message msg = Message.obtain(null, ON_COMMAND_COMPLETE);
                msg.arg1 = DATA_LOG_PROGRESS;
                msg.getData().putDouble("progress", progress);
                sendMessageToClient(coordinator, msg);
            }
        });

        coordinator.enqueueCommandWithCompletion(readDataLog);

    }


    /**
     * Lists the characteristic UUIDs of one service in the discovered GATT; a service with three
     * characteristics yields three entries under characteristics. A missing uuid or unknown
     * service gives an empty list rather than an error. No GATT at all counts as a failure:
     * ON_FAIL -1010 and a disconnect with that code.
     */
    private void handleDiscoverCommand(CommandCoordinator coordinator,
                                       Message msg) {

        ParcelUuid uuid = msg.getData().getParcelable(SERVICE_UUID);

        ArrayList<ParcelUuid> uuids = new ArrayList<>();

        if (coordinator.getGatt() == null) {

            Message errMessage = Message.obtain(null, ON_FAIL);
            errMessage.arg1 = -1010;
            sendMessageToClient(coordinator, errMessage);

            coordinator.doDisconnect(-1010);

            return;
        }

        if (uuid != null) {

            BluetoothGattService gattService = coordinator.getGatt().getService(uuid.getUuid());

            if (gattService != null) {

                List<BluetoothGattCharacteristic> characteristics =
                        gattService.getCharacteristics();

                if (characteristics != null) {

                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        uuids.add(new ParcelUuid(characteristic.getUuid()));
                    }
                }
            }
        }

        Message message = Message.obtain(null, ON_COMMAND_COMPLETE);
        message.arg1 = DISCOVER_COMMAND;

        message.getData().putParcelableArrayList("characteristics", uuids);
        sendMessageToClient(coordinator, message);
    }


    /**
     * callbackId defaults to 0, which handleProvisioningCommandCompletion treats as none. arg2
     * equal to 1 turns on command encryption; any other value leaves the command's default.
     */
    private void handleReadCommand(CommandCoordinator coordinator,
                                   Message msg) {

        ParcelUuid serviceUuid = msg.getData().getParcelable(SERVICE_UUID);

        ParcelUuid characteristicUuid = msg.getData().getParcelable(CHARACTERISITIC_UUID);
        ReadCharacteristicCommand command = new ReadCharacteristicCommand(serviceUuid, characteristicUuid);

        command.setCallbackId(msg.getData().getInt("callbackId", 0));

        if (msg.arg2 == 1) {
            command.setUseCommandEncryption(true);
        }

        coordinator.enqueueCommandWithCompletion(command);
    }


    private void handleWriteCommand(CommandCoordinator coordinator,
                                    Message msg) {

        ParcelUuid serviceUuid = msg.getData().getParcelable(SERVICE_UUID);
        ParcelUuid characteristicUuid = msg.getData().getParcelable(CHARACTERISITIC_UUID);
        byte[] value = msg.getData().getByteArray("value");

        WriteCommand command = new WriteCommand(serviceUuid, characteristicUuid, value);

        command.setCallbackId(msg.getData().getInt("callbackId", 0));

        if (msg.arg2 == 1) {
            command.setUseCommandEncryption(true);
        }

        coordinator.enqueueCommandWithCompletion(command);
    }


    private void handleWriteReadCommand(CommandCoordinator coordinator,
                                        Message msg) {

        ParcelUuid serviceUuid = msg.getData().getParcelable(SERVICE_UUID);
        ParcelUuid characteristicUuid = msg.getData().getParcelable(CHARACTERISITIC_UUID);
        byte[] value = msg.getData().getByteArray("value");

        WriteReadCommand command = new WriteReadCommand(serviceUuid, characteristicUuid, value);

        command.setCallbackId(msg.getData().getInt("callbackId", 0));

        if (msg.arg2 == 1) {
            command.setUseCommandEncryption(true);
        }

        coordinator.enqueueCommandWithCompletion(command);
    }

    /**
     * Unlike read, write and write-read, this command is queued with enqueueCommand.
     */
    private void handleWriteNoResponseCommand(CommandCoordinator coordinator,
                                              Message msg) {

        ParcelUuid serviceUuid = msg.getData().getParcelable(SERVICE_UUID);
        ParcelUuid characteristicUuid = msg.getData().getParcelable(CHARACTERISITIC_UUID);
        byte[] value = msg.getData().getByteArray("value");
        WriteNoResponseCommand command = new WriteNoResponseCommand(serviceUuid, characteristicUuid, value);

        command.setCallbackId(msg.getData().getInt("callbackId", 0));

        if (msg.arg2 == 1) {
            command.setUseCommandEncryption(true);
        }

        coordinator.enqueueCommand(command);
    }

    /**
     * Example: READ_COMMAND completing with error 0, a byte[] result and callbackId 7 gives
     * ON_COMMAND_COMPLETE with arg1 205, arg2 0, the bytes under value and 7 under callbackId. A
     * non-byte[] result, or callbackId 0, leaves that key out.
     */
    private void handleProvisioningCommandCompletion(final int commandCode,
                                                     final CommandCoordinator coordinator,
                                                     final Object data,
                                                     final int error, int callbackId) {

        Logger.d(TAG, "HandleProvisiongCommandCompletion: command: " + commandCode + " result : " + data);
        Message msg = Message.obtain(null, ON_COMMAND_COMPLETE);
        msg.arg1 = commandCode;
        msg.arg2 = error;

        if (data instanceof byte[]) {
            msg.getData().putByteArray("value", (byte[]) data);
        }

        if (callbackId > 0) {

            msg.getData().putInt("callbackId", callbackId);
        }

        sendMessageToClient(coordinator, msg);
    }

    /**
     * Only a BlufiConfig result is attached, under config; any other result sends just the code
     * and error.
     */
    private void handleBlufiConfigCompletion(final CommandCoordinator coordinator,
                                             final Object data,
                                             final int error) {

        Log.i(TAG, "Handle blufi status complete");


        Message msg = Message.obtain(null, ON_COMMAND_COMPLETE);
        msg.arg1 = BLUFI_CFG;
        msg.arg2 = error;
        msg.getData().setClassLoader(mClassLoader);

        if (data instanceof BlufiConfig) {

            msg.getData().putParcelable("config", (BlufiConfig) data);
        }

        sendMessageToClient(coordinator, msg);
    }

    /**
     * Only a String result is attached, under DataLogFileName.
     */
    private void handleDataLogReadCompletion(final CommandCoordinator coordinator,
                                             Object result, int error) {

        Message msg = Message.obtain(null, ON_COMMAND_COMPLETE);
        msg.arg1 = DATA_LOG_READ_COMMAND;
        msg.arg2 = error;

        msg.getData().setClassLoader(mClassLoader);

        if (result instanceof String) {

            msg.getData().putString("DataLogFileName", (String) result);
        }

        sendMessageToClient(coordinator, msg);
    }

    /**
     * Sends only the command code and error; any result object is dropped.
     */
    private void handleCommandCompletion(final CommandCoordinator coordinator,
                                         int command,
                                         int error) {

        Message msg = Message.obtain(null, ON_COMMAND_COMPLETE);
        msg.arg1 = command;
        msg.arg2 = error;

        Log.i(TAG, "Handle Command Completeion: " + msg.arg1);

        sendMessageToClient(coordinator, msg);

    }


    /**
     * The configuration is cast to InternalBeaconConfiguration. A null one, as connect passes for
     * provisioning, gives an ON_READ with an empty bundle.
     */
    @Override
    public void onConnect(BeaconConfiguration configuration,
                          CommandCoordinator coordinator) {

        Message msg = Message.obtain(null, ON_READ);
        buildMessageForConfiguration(msg, (InternalBeaconConfiguration) configuration);
        sendMessageToClient(coordinator, msg);
    }

    @Override
    public void onConnectionStateChange(int state,
                                        CommandCoordinator coordinator) {

        // arg1 holds the state exactly as the coordinator passes it.
        Message msg = Message.obtain(null, ON_STATE_CHANGE);
        msg.arg1 = state;
        sendMessageToClient(coordinator, msg);
    }

    /**
     * Removing the map entry makes the next CONNECT build a new coordinator. The device's UART
     * subscription is cleared.
     */
    @Override
    public void onDisconnect(int error,
                             CommandCoordinator coordinator) {

        Message msg = Message.obtain(null, ON_STATE_CHANGE);
        msg.arg1 = BluetoothProfile.STATE_DISCONNECTED;
        msg.arg2 = error;

        mConnectedDevices.remove(coordinator.getDevice().getAddress());

        mUartReadCommands.remove(coordinator.getDevice().getAddress());

        // The entries are removed but mCoordinatorClients is not, so the lookup here still works
        // and the same client gets replies after a later reconnect.
        sendMessageToClient(coordinator, msg);
    }

    @Override
    public void onFail(int error,
                       CommandCoordinator coordinator) {

        // Unlike onDisconnect, leaves the coordinator in mConnectedDevices.
        Message msg = Message.obtain(null, ON_FAIL);
        msg.arg1 = error;

        sendMessageToClient(coordinator, msg);
    }

    @Override
    public void onWrite(BeaconConfiguration configuration,
                        CommandCoordinator coordinator) {

        Message message = Message.obtain(null, ON_WRITE);
        buildMessageForConfiguration(message, (InternalBeaconConfiguration) configuration);
        sendMessageToClient(coordinator, message);
    }

    @Override
    public void onCommandComplete(int command,
                                  int error,
                                  Object result,
                                  CommandCoordinator coordinator,
                                  int callbackId) {

        // Routes by command code to the reply builders; codes not listed, such as ALERT_COMMAND or
        // DISCOVER_COMMAND, produce no message.
        switch (command) {

            case READ_COMMAND:

            case WRITE_COMMAND:

            case WRITE_READ_COMMAND:

            case WROTE_NO_RESPONSE_COMMAND:

                this.handleProvisioningCommandCompletion(command, coordinator, result, error, callbackId);

                break;

            case BLUFI_CFG:

                this.handleBlufiConfigCompletion(coordinator, result, error);
                break;

            case DATA_LOG_READ_COMMAND:

                this.handleDataLogReadCompletion(coordinator, result, error);

                break;

            case FW_UPDATE:
            case PASSWORD_COMMAND:

            case DEVICE_TIME_COMMAND:

            case UART_WRITE:

            case UART_READ:

                this.handleCommandCompletion(coordinator, command, error);

                break;
        }
    }

    private Message buildMessageForConfiguration(Message message,
                                                 InternalBeaconConfiguration config) {

        // A null config leaves both mInternalBeaconConfiguration and the message untouched;
        // otherwise the field is updated for later FW_UPDATE requests before the bundle is filled.
        if (config == null) {

            return message;
        }

        mInternalBeaconConfiguration = config;

        BeaconConfiguration beaconConfiguration = config.buildConfiguration();

        Logger.i(TAG, "Sending new Configuration: " + beaconConfiguration);

        message.getData().setClassLoader(mClassLoader);
        message.getData().putParcelable("config", beaconConfiguration);
        message.getData().putByte("deviceType", config.getDeviceType());
        message.getData().putByte("batteryType", config.getBatteryType());
        message.getData().putInt("firmwareRevision", config.getFirmwareRevision());
        message.getData().putInt("sensors", config.getAvailableSensors());
        message.getData().putInt("capabilities", config.getDeviceCapabilities());
        message.getData().putParcelableArrayList("firmwareHeaders", config.getFirmwareHeaders());

        return message;
    }

    private void updateScanner(Message msg) {

    }

    /**
     * Static with a weak reference, so the handler, which the Messenger binder keeps reachable,
     * does not hold the service; once the service is collected, messages are dropped.
     */
    static class ScanHandler extends Handler {

        private final WeakReference<BeaconService> mService;

        ScanHandler(BeaconService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            BeaconService service = mService.get();

            if (service == null) {
                return;
            }

            switch (msg.what) {

                case START_SCAN:

                    // Scanning starts before the timer, so the first tick, which runs with no
                    // delay, finds mScanning set if Bluetooth is available.
                    service.startScanning();
                    service.startVisibilityTimer();

                    break;

                case STOP_SCAN:

                    // The timer stops first, which also drops a restart a tick may have posted, so
                    // the scan stays stopped.
                    service.stopVisibilityTimer();
                    service.stopScanning();

                    break;

                case REGISTER_CLIENT:

                    service.registerClient(msg);

                    break;

                case UNREGISTER_CLIENT:

                    service.unregisterClient(msg);

                    break;

                case UPDATE_SCANNER:

                    service.updateScanner(msg);

                    break;

                case CONNECT:

                    service.connect(msg);

                    break;

                case DISCONNECT:

                    service.disconnect(msg);

                    break;

                case WRITE_CONFIGURATION:

                    service.writeConfiguration(msg);

                    break;

                case HANDLE_COMMAND:

                    service.handleBeaconCommand(msg);
                    // Handler.handleMessage does nothing by default, so this call adds no work.
                    super.handleMessage(msg);

                    break;

                default:

                    super.handleMessage(msg);
            }
        }
    }

}
