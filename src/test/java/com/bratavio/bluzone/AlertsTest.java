/*
 * Each test seeds violations on the portal for the project, opens the alerts screen and waits
 * through Host until the list has loaded. It then reads row text straight from the adapter and
 * taps rows, checking which fragment ends up shown.
 */
package com.bratavio.bluzone;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavio.bluzone.Fragments.Devices.ProvisionedDeviceFragment;
import com.bratavio.bluzone.Fragments.Violations.ViolationsFragment;

import org.junit.Test;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The overview's alerts: the project's violations, newest first, each opening its device. */
public class AlertsTest extends DevicesRun {

    /**
     * Builds a fresh row from the adapter, so it checks what the adapter renders at that position
     * whether or not the row is on screen.
     */
    private static String cell(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Passes the position as both position and id, then settles so the work the click starts is
     * done before the caller asserts.
     */
    private static void tap(Activity main, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.settle();
    }

    @Test
    public void alertsShowPolicyDeviceAndAgeAndOpenTheirDevice() {
        Activity main = signInNewAccount();
        register("blufi", "7000000001", "name", "Gate");
        register("beacon", "51", "name", "Freezer");
        // The ages are 3 days, 5 minutes and 10 seconds before now, so newest first reverses the
        // order in which they were added.
        long now = System.currentTimeMillis();
        portal.addViolation(project, null, "7000000001", "Offline", "SIGNAL", "0", now - 3 * 86_400_000L);
        portal.addViolation(project, "51", "7000000001", "Too warm", "TEMPERATURE", "9", now - 5 * 60_000L);
        portal.addViolation(project, "51", null, "Left the site", "ENTERPRISE_PRESENCE", "0", now - 10_000L);

        click(main, R.id.alertsButton);
        ListView list = main.findViewById(R.id.violations_list);
        // Violations load after the screen opens, so the test waits for all three rows before
        // reading any.
        Host.waitFor(() -> list.getCount() == 3);
        assertEquals(main.getString(R.string.alerts), main.getTitle().toString());
        assertEquals("Left the site", cell(list, 0, R.id.violation_policy_name));
        assertEquals("", cell(list, 0, R.id.violation_device_name));
        // Ten seconds old counts as just now, while 5 minutes and 3 days get their counted
        // strings.
        assertEquals(main.getString(R.string.ago_just_now), cell(list, 0, R.id.violation_date));
        assertEquals("Too warm", cell(list, 1, R.id.violation_policy_name));
        assertEquals("Freezer", cell(list, 1, R.id.violation_device_name));
        assertEquals(main.getString(R.string.ago_mins, 5L), cell(list, 1, R.id.violation_date));
        // A TEMPERATURE violation shows the thermometer icon.
        assertEquals("{ion-thermometer}", cell(list, 1, R.id.violation_icon));
        assertEquals("Gate", cell(list, 2, R.id.violation_device_name));
        assertEquals(main.getString(R.string.ago_days, 3L), cell(list, 2, R.id.violation_date));

        // A presence alert has no device to open.
        tap(main, list, 0);
        assertTrue(shown(main) instanceof ViolationsFragment);

        tap(main, list, 1);
        // A beacon alert opens the device page with the beacon layout, and the gateway alert below
        // opens it with the blufi layout.
        Host.waitFor(() -> shown(main) instanceof ProvisionedDeviceFragment && "Freezer".equals(text(main, R.id.device_name)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.beacon_layout).getVisibility());

        main.onBackPressed();
        Host.settle();
        // The list is looked up again after going back rather than reusing the earlier reference.
        ListView again = main.findViewById(R.id.violations_list);
        assertEquals(3, again.getCount());
        tap(main, again, 2);
        Host.waitFor(() -> shown(main) instanceof ProvisionedDeviceFragment && "Gate".equals(text(main, R.id.device_name)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.blufi_layout).getVisibility());
    }

    @Test
    public void alertsThatCannotLoadShowTheErrorAndDeletedDevicesTheirs() {
        Activity main = signInNewAccount();
        // Beacon 52 is never registered, so tapping its alert cannot find a device.
        portal.addViolation(project, "52", null, "Too cold", "TEMPERATURE", "-30");
        click(main, R.id.alertsButton);
        ListView list = main.findViewById(R.id.violations_list);
        Host.waitFor(() -> list.getCount() == 1);
        // The beacon is not (or no longer) in the project.
        tap(main, list, 0);
        assertTrue(appears(main, "Device not found"));
        assertTrue(shown(main) instanceof ViolationsFragment);

        // With the portal stopped, reopening the alerts shows the connection error along with the
        // empty-list text.
        portal.stop();
        main.onBackPressed();
        Host.settle();
        click(main, R.id.alertsButton);
        assertTrue(appears(main, "Failed to connect"));
        assertTrue(shows(main, main.getString(R.string.no_alerts)));
    }
}
