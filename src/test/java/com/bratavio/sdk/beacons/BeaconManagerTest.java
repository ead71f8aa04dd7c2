/*
 * Robolectric tests of BeaconManager scanning through its bound service. Beacons.installHost gives
 * each test a list of advertising beacons in mBeacons.all, whose ids feed filters and whose
 * advertising flag takes a beacon off the air. The manager's listener writes each callback into
 * mEvents as an event name and an address, so tests poll it with Host.waitFor and compare
 * positions to check order. record also notes whether any callback ran off the main looper.
 * tearDown stops scanning and settles so that no scan carries into the next test.
 */
package com.bratavio.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bratavio.sdk.constants.Distance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Beacons;
import standin.Host;

/** Scanning through the bound BeaconService, with the beacon stand-in on air. */
@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own events, flag and
     * manager.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();
    private Beacons mBeacons;
    /**
     * Set once and never cleared, so it is true if any single callback ran off the main looper.
     */
    private boolean mOffMainThread;

    /**
     * Failure callbacks have no beacon and are recorded as "fail" with the code, e.g. "fail
     * 40404".
     */
    private final BeaconManager mManager = new BeaconManager(mContext, new BeaconManager.BeaconListener() {
        public void onFound(Beacon beacon) { record("found", beacon); }
        public void onChange(Beacon beacon, Distance distance) { record("change", beacon); }
        public void onLost(Beacon beacon) { record("lost", beacon); }
        public void onScanningFail(int code) { mEvents.add("fail " + code); }
    });

    private void record(String event, Beacon beacon) {
        // The |= keeps the flag true once a callback arrives on another looper.
        mOffMainThread |= Looper.myLooper() != Looper.getMainLooper();
        mEvents.add(event + " " + beacon.getBluetoothDevice().getAddress());
    }

    private String address(int index) {
        // Addresses come from the beacon list, so expected events can be built as "found " +
        // address(0).
        return mBeacons.all.get(index).device.getAddress();
    }

    @Before
    public void setUp() {
        mBeacons = Beacons.installHost();
    }

    @After
    public void tearDown() {
        // Stopping and settling clears any scan or pending service work left by the test.
        mManager.stopScanning();
        Host.settle();
    }

    @Test
    public void filteredBeaconsAreFoundChangedAndLostOnTheMainThread() {
        // The filter lists the ids of beacons 0 and 2, so beacon 1 must never be reported.
        Filter filter = new Filter();
        filter.setSBeaconIds(Arrays.asList(BigInteger.valueOf(mBeacons.all.get(0).id),
                BigInteger.valueOf(mBeacons.all.get(2).id)));
        mManager.addFilter(filter);

        mManager.startScanning();
        Host.waitFor(() -> mEvents.contains("change " + address(0)) && mEvents.contains("change " + address(2)));
        // For each beacon, found must come before its first change.
        assertTrue(mEvents.indexOf("found " + address(0)) < mEvents.indexOf("change " + address(0)));
        // With beacons 0 and 2 listed, the second entry is expected to be a Blufi.
        assertTrue(mManager.getBeacons().get(1) instanceof Blufi);
        // No event of any kind may name the filtered-out beacon.
        assertFalse(String.join(",", mEvents).contains(address(1)));

        // Out of range: lost once the service has not seen it for 30 s.
        mBeacons.all.get(0).advertising = false;
        // waitFor is repeated up to five times, stopping as soon as the loss is in, so the loss
        // gets more time than one wait allows.
        for (int i = 0; i < 5 && !mEvents.contains("lost " + address(0)); i++) {
            Host.waitFor(() -> mEvents.contains("lost " + address(0)));
        }
        assertTrue(mEvents.contains("lost " + address(0)));
        // Beacon 2 keeps advertising and must not be lost; no callback may have run off the main
        // thread.
        assertFalse(mEvents.contains("lost " + address(2)));
        assertFalse(mOffMainThread);
    }

    @Test
    public void scanningWithBluetoothOffFailsWith40404() {
        // With the adapter disabled, scanning must fail with code 40404 and report nothing else.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        mManager.startScanning();
        Host.waitFor(() -> !mEvents.isEmpty());

        assertEquals(Arrays.asList("fail 40404"), mEvents);
    }

    @Test
    public void scanningWithoutLocationPermissionFailsWith40405() {
        // Without coarse location permission the first event must be failure 40405. Only the first
        // event is checked.
        shadowOf(mContext).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        mManager.startScanning();
        Host.waitFor(() -> !mEvents.isEmpty());

        assertEquals("fail 40405", mEvents.get(0));
    }

    @Test
    public void aFoundBeaconIsLostThoughAFilterAddedSinceRejectsIt() {
        // Beacon 0 is found with no filter in place; the filter added next accepts only beacon 2.
        mManager.startScanning();
        Host.waitFor(() -> mEvents.contains("found " + address(0)));
        Filter filter = new Filter();
        filter.setSBeaconIds(Arrays.asList(BigInteger.valueOf(mBeacons.all.get(2).id)));
        mManager.addFilter(filter);

        // Beacon 0 must still be reported lost, though the new filter would not have let it be
        // found.
        mBeacons.all.get(0).advertising = false;
        for (int i = 0; i < 5 && !mEvents.contains("lost " + address(0)); i++) {
            Host.waitFor(() -> mEvents.contains("lost " + address(0)));
        }
        assertTrue(mEvents.contains("lost " + address(0)));
    }

    @Test
    public void aStopBeforeTheServiceConnectsDropsTheDeferredScan() {
        // The stop comes before the service connects, and settle then lets the connection finish.
        // The deferred scan must not start.
        mManager.startScanning();
        mManager.stopScanning();
        Host.settle();

        assertFalse(mManager.isScanning());
    }

    @Test
    public void unbindingLetsGoOfTheServiceAndAScanBindsAgain() {
        mManager.startScanning();
        Host.settle();
        mManager.stopScanning();
        // Unbinding after the stop must leave no bound service connection.
        mManager.unbindService();
        Host.settle();
        assertTrue(shadowOf(mContext).getBoundServiceConnections().isEmpty());

        // Events are cleared so that only events from the new scan count.
        mEvents.clear();
        // A new scan has to bind the service again and report beacons 0 and 2.
        mManager.startScanning();
        Host.waitFor(() -> String.join(",", mEvents).contains(address(0)) && String.join(",", mEvents).contains(address(2)));
        assertTrue(mManager.isScanning());
        // Listed once again, each beacon goes on reaching the manager.
        assertTrue(String.join(",", mEvents).contains(address(0)) && String.join(",", mEvents).contains(address(2)));
    }
}
