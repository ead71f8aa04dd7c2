/*
 * Drives BeaconService through its Messenger, and CommandCoordinator directly, against the beacons
 * of an installed host. Client is a main-looper Handler that sends messages carrying a device, a
 * password and data, then records every reply as {what, arg1}. Link connects a coordinator and
 * collects command results, and scanThreadDone waits until the service's scanning thread has
 * drained its queue. The tests cover a scanner update that must open no GATT, a command sent while
 * a connection is still opening, failing commands, RSP rates, a long data log, UART subscriptions
 * per device, a client registering during a scan broadcast, and stopping and destroying a running
 * scan.
 */
package com.bratavio.sdk.service;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.ADVERTISEMENT_SBEACON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.bratavio.sdk.beacons.BeaconAdvancedSettings;
import com.bratavio.sdk.beacons.BeaconConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Beacons;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by newService so that destroyService can destroy the service after the test; null when
     * no service was built.
     */
    private ServiceController<BeaconService> mController;

    @Test
    public void updateScannerOpensNoConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = Beacons.installHost().all.get(0).device;
        final Messenger[] service = new Messenger[1];
        // Binding with BIND_AUTO_CREATE creates the service; onServiceConnected wraps its binder
        // in a Messenger for the test to send with.
        app.bindService(new Intent(app, BeaconService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = new Messenger(binder); }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // Lets the bind complete so that service[0] is set before it is used.
        Host.settle();

        Message message = Message.obtain(null, BeaconService.UPDATE_SCANNER);
        message.getData().putParcelable("device", device);
        service[0].send(message);
        Host.settle();
        // Gives the service time for any work it does off the main looper before the shadow's GATT
        // list is checked.
        Thread.sleep(300);

        // An empty list means UPDATE_SCANNER did not call connectGatt on the device.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    /** A service of the test's own, destroyed after the test. */
    private BeaconService newService() {
        mController = Robolectric.buildService(BeaconService.class).create();
        return mController.get();
    }

    @After
    public void destroyService() {
        // Runs after every test; tests that built no service, or destroyed it themselves and
        // cleared the field, are skipped.
        if (mController != null) mController.destroy();
    }

    private static Set<ScanCallback> scans() {
        // The shadow scanner's registered callbacks: an empty set means no LE scan is running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Waits until the service's scanning thread has run what it was handed. */
    private static void scanThreadDone(BeaconService service) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A looper runs messages in the order they were posted, so this countDown runs only after
        // everything handed to the scanning thread earlier. The await gives up after 10 seconds
        // without failing.
        new Handler(service.mScanningHandlerThread.getLooper()).post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * A client of the service, registered for its device, or without one a scan client that is not
     * registered yet: what it is sent, as {what, arg1}.
     */
    private static class Client extends Handler {
        /**
         * Copy-on-write, so has() can iterate while handleMessage appends replies.
         */
        final List<int[]> got = new CopyOnWriteArrayList<>();
        final BeaconService mService;
        final BluetoothDevice mDevice;

        Client(BeaconService service, BluetoothDevice device) throws RemoteException {
            super(Looper.getMainLooper());
            mService = service;
            mDevice = device;
            // A client with a device registers at once; a scan client with no device stays
            // unregistered until it sends something itself.
            if (device != null) send(BeaconService.REGISTER_CLIENT, 0);
        }

        @Override
        public void handleMessage(Message msg) {
            got.add(new int[]{msg.what, msg.arg1});
        }

        boolean has(int what, int arg1) {
            return got.stream().anyMatch(m -> m[0] == what && m[1] == arg1);
        }

        void send(int what, int arg1) throws RemoteException {
            Message msg = Message.obtain(null, what);
            msg.arg1 = arg1;
            // replyTo points the service's replies back at this Handler, where handleMessage
            // records them.
            msg.replyTo = new Messenger(this);
            if (mDevice != null) {
                msg.getData().putParcelable("device", mDevice);
                msg.getData().putString("address", mDevice.getAddress());
            }
            // Every message carries the same password and a two-byte payload, whatever the command
            // is.
            msg.getData().putString("password", "bratavio");
            msg.getData().putByteArray("data", new byte[]{'h', 'i'});
            // Sends straight into the service's Messenger field instead of going through a
            // binding.
            mService.mMessenger.send(msg);
        }
    }

    /** A coordinator of the test's own, connected to the device and its configuration read. */
    private static class Link implements CommandCoordinatorListener {
        final CommandCoordinator coordinator;
        final List<Object[]> results = new CopyOnWriteArrayList<>();
        volatile boolean connected;

        Link(BluetoothDevice device) {
            // Password "bratavio" and no second argument. The constructor queues a connection and
            // blocks until onConnect, so a new Link is always connected.
            coordinator = new CommandCoordinator("bratavio", null, device, BluetoothAdapter.getDefaultAdapter(), this);
            coordinator.enqueueCommand(new ConnectCommand());
            Host.waitFor(() -> connected);
        }

        public void onConnect(BeaconConfiguration configuration, CommandCoordinator coordinator) { connected = true; }
        public void onConnectionStateChange(int state, CommandCoordinator coordinator) { }
        public void onDisconnect(int error, CommandCoordinator coordinator) { }
        public void onFail(int error, CommandCoordinator coordinator) { }
        public void onWrite(BeaconConfiguration configuration, CommandCoordinator coordinator) { }

        public void onCommandComplete(int command, int error, Object result, CommandCoordinator coordinator, int id) {
            // Stores {error, result} for each finished command in completion order; tests read
            // index 0 as the error and index 1 as the result.
            results.add(new Object[]{error, result});
        }
    }

    @Test
    public void aCommandSentWhileConnectingLetsTheConnectionGoOn() throws Exception {
        BluetoothDevice device = Beacons.installHost().all.get(0).device;
        Client client = new Client(newService(), device);

        // HANDLE_COMMAND follows CONNECT at once, while the connection is still opening.
        client.send(BeaconService.CONNECT, 0);
        client.send(BeaconService.HANDLE_COMMAND, BeaconService.DEVICE_TIME_COMMAND);
        // An ON_READ reply with arg1 0 shows that the connection still completed despite the early
        // command.
        Host.waitFor(() -> client.has(BeaconService.ON_READ, 0));

        assertTrue(client.has(BeaconService.ON_READ, 0));
    }

    @Test
    public void withoutTheBeaconServiceACommandFailsOnceWith60099() {
        // The fourth beacon of the host; the GATT is opened directly, without going through the
        // service.
        BluetoothDevice iBeacon = Beacons.installHost().all.get(3).device;
        BluetoothGatt gatt = iBeacon.connectGatt(mApp, false, new BluetoothGattCallback() { });
        List<Integer> statuses = new ArrayList<>();

        for (Command command : new Command[]{new RSPCommand(ADVERTISEMENT_SBEACON, 3, 5, 7), new ReadDataLog()}) {
            // Each command gets a coordinator with no password, configuration, adapter or
            // listener, and runs on the raw GATT.
            command.setCommandCoordinator(new CommandCoordinator(null, null, iBeacon, null, null));
            command.addCommandCompletion((result, status) -> statuses.add(status));
            command.execute(gatt);
        }

        // Each of the two commands reports 60099 exactly once, so the list holds two entries.
        assertEquals(Arrays.asList(60099, 60099), statuses);
    }

    @Test
    public void rspRatesAreWrittenAndReadIntoTheConfiguration() {
        Link link = new Link(Beacons.installHost().all.get(0).device);
        BeaconAdvancedSettings expected = new BeaconAdvancedSettings();
        expected.setNonConnectRate(3);
        expected.setRspRate(5);
        expected.setConnectionRate(7);

        // Writes the rates 3, 5 and 7 for the SBeacon advertisement.
        link.coordinator.enqueueCommandWithCompletion(new RSPCommand(ADVERTISEMENT_SBEACON, 3, 5, 7));
        // Removes the cached settings so that only the following read can refill them, from what
        // the beacon returns.
        link.coordinator.getConfiguration().getAdvancedSettings().remove(ADVERTISEMENT_SBEACON);
        link.coordinator.enqueueCommandWithCompletion(new RSPCommand(ADVERTISEMENT_SBEACON));
        // Waits for both completions before comparing, since the read runs after the write.
        Host.waitFor(() -> link.results.size() == 2);

        assertEquals(expected, link.coordinator.getConfiguration().getAdvancedSettings().get(ADVERTISEMENT_SBEACON));
    }

    @Test
    public void aDataLogOf128BlocksIsReadWholeWithoutAProgressListener() throws Exception {
        Beacons.Beacon standIn = Beacons.installHost().all.get(0);
        while (standIn.log.size() < 128) standIn.log.add(standIn.log.get(0));
        Link link = new Link(standIn.device);
        ReadDataLog read = new ReadDataLog();
        // A context is set, but no progress listener.
        read.setContext(mApp);

        link.coordinator.enqueueCommandWithCompletion(read);
        Host.waitFor(() -> !link.results.isEmpty());

        assertEquals(0, link.results.get(0)[0]);
        // The result is a file name in the app's private files; the file holds a serialized list
        // that must have all 128 entries.
        try (ObjectInputStream in = new ObjectInputStream(mApp.openFileInput((String) link.results.get(0)[1]))) {
            assertEquals(128, ((List<?>) in.readObject()).size());
        }
    }

    @Test
    public void uartWritesGoThroughTheirOwnDevicesSubscription() throws Exception {
        Beacons beacons = Beacons.installHost();
        BeaconService service = newService();
        // Two clients, each registered for a different device.
        Client a = new Client(service, beacons.all.get(0).device), b = new Client(service, beacons.all.get(1).device);

        for (Client client : new Client[]{a, b}) {
            client.send(BeaconService.CONNECT, 0);
            Host.waitFor(() -> client.has(BeaconService.ON_READ, 0));
            // Each client subscribes with UART_READ on its own device before any write happens.
            client.send(BeaconService.HANDLE_COMMAND, BeaconService.UART_READ);
            Host.waitFor(() -> client.has(BeaconService.ON_COMMAND_COMPLETE, BeaconService.UART_READ));
        }
        a.send(BeaconService.HANDLE_COMMAND, BeaconService.UART_WRITE);
        // Client a must receive its UART_READ_NOTIFY completion through its own subscription,
        // after b has subscribed too.
        Host.waitFor(() -> a.has(BeaconService.ON_COMMAND_COMPLETE, BeaconService.UART_READ_NOTIFY));

        assertTrue(a.has(BeaconService.ON_COMMAND_COMPLETE, BeaconService.UART_READ_NOTIFY));
    }

    @Test
    public void aClientRegisteringWhileScanResultsGoOutGetsTheLaterOnes() throws Exception {
        Beacons.installHost();
        BeaconService service = newService();
        // Has no device, so it is not registered yet.
        Client late = new Client(service, null);
        CountDownLatch registered = new CountDownLatch(1);
        // Stands in for the first registered client: when the service sends it a scan result, the
        // late client registers in the middle of that delivery.
        Handler first = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // On the scanning thread, while the service goes through its clients: another joins.
                if (registered.getCount() > 0) {
                    try {
                        late.send(BeaconService.REGISTER_CLIENT, 0);
                        // Waits until the main looper reaches this posted countdown, so that
                        // everything posted there before it has run.
                        new Handler(Looper.getMainLooper()).post(registered::countDown);
                        registered.await(10, TimeUnit.SECONDS);
                    } catch (RemoteException | InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Reports success without queuing anything, so this client records no messages.
                return true;
            }
        };
        Message register = Message.obtain(null, BeaconService.REGISTER_CLIENT);
        register.replyTo = new Messenger(first);
        service.mMessenger.send(register);

        // The scan start comes from the unregistered client, and replyTo tells the service where
        // to answer.
        late.send(BeaconService.START_SCAN, 0);
        // A non-empty list shows that the client registered during delivery still got results that
        // came later.
        Host.waitFor(() -> !late.got.isEmpty());

        assertFalse(late.got.isEmpty());
    }

    @Test
    public void aStopRightAfterATickStaysStoppedAndDestroyEndsTheScan() throws Exception {
        Beacons.installHost();
        BeaconService service = newService();
        Client client = new Client(service, null);
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());

        client.send(BeaconService.START_SCAN, 0);
        // Runs the START_SCAN handling on the main looper, then waits for the scanning thread.
        main.idle();
        scanThreadDone(service);
        // The tick at 0 ms stops the scan and posts its restart a second later (the beacons post
        // theirs at most half a second ahead).
        long end = System.currentTimeMillis() + 10000;
        // Spins until the main looper has a task scheduled more than 500 ms ahead, which is the
        // restart posted by the tick, giving up after 10 seconds of wall time.
        while (main.getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis() + 500
                && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        client.send(BeaconService.STOP_SCAN, 0);
        Host.settle();
        scanThreadDone(service);
        // No callback is registered: the stop holds even though a restart was already scheduled.
        assertTrue(scans().isEmpty());

        client.send(BeaconService.START_SCAN, 0);
        Host.waitFor(() -> !scans().isEmpty());
        scanThreadDone(service);
        // Destroying directly and clearing the field keeps destroyService from destroying the
        // service a second time.
        mController.destroy();
        mController = null;
        scanThreadDone(service);

        // Destroying the service ended the scan that was running.
        assertTrue(scans().isEmpty());
    }
}
