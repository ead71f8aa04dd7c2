package com.bratavio.bluzone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.bratavio.bluzone.Utils.BeaconManagerSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.Beacons;
import standin.Host;

/** The app's part in scanning: asking for Bluetooth and location, and stopping with the activity. */
public class MainActivityTest extends AppRun {

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOnThenScansUntilItStops() {
        Beacons.installHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        portal.addAccount("ann", "ann@example.com", "secret");
        signIn("ann", "secret");
        // A separate MainActivity is built through a controller so the test can drive its
        // lifecycle later; the activity returned by signIn is not used.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BeaconManagerSingleton scanner = BeaconManagerSingleton.getInstance(main);

        // Scanning fails with 40404 and the app asks to turn Bluetooth on.
        click(main, R.id.identifyButton);
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Bluetooth is enabled before the OK result is delivered, so the scan started on that
        // result finds the adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.waitFor(() -> scanner.getBeacons().size() == 2);
        assertEquals(2, scanner.getBeacons().size());

        // Pausing and stopping the activity must end the scan once pending work has run.
        controller.pause().stop();
        Host.settle();
        assertFalse(scanner.isScanning());
    }

    @Test
    public void withoutLocationPermissionTheAppAsksAndAGrantStartsScanning() {
        Beacons.installHost();
        // The permission is denied before sign-in, so the first identify tap has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");
        BeaconManagerSingleton scanner = BeaconManagerSingleton.getInstance(main);

        click(main, R.id.identifyButton);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Nothing is scanned while the permission request is still open.
        assertFalse(scanner.isScanning());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.waitFor(() -> scanner.getBeacons().size() == 2);
        assertEquals(2, scanner.getBeacons().size());
    }
}
