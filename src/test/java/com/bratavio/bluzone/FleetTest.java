/*
 * Robolectric tests of the fleet screen opened from the navigation drawer, built on DevicesRun
 * helpers that sign in, create locations and register devices with the portal. The first test
 * registers blufis and beacons at two locations plus one beacon with no location. It then checks
 * that the bottom sheet's list holds only the first location's devices, narrows that list by type
 * tab, keeps the last tab's result when replies are held back, switches location through a menu
 * dialog and checks the map's marker and location. The second test stops the activity while
 * locations load and checks that the map and the fab survive the return.
 */
package com.bratavio.bluzone;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratavio.bluzone.Fragments.Devices.GoogleMapLocationFragment;
import com.bratavio.bluzone.Fragments.Fleet.FleetFragment;
import com.bratavio.sdk.cloud.Location;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Host;
import standin.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's fleet: a location's devices on the map and in the bottom sheet's list. */
public class FleetTest extends DevicesRun {

    /**
     * Collects the beacon_name text of each row currently attached to the RecyclerView and skips
     * rows without that view. Only laid-out children are seen, not every adapter item, and as a
     * set it ignores order and merges equal names.
     */
    private static Set<String> names(Activity main) {
        RecyclerView list = main.findViewById(R.id.bottom_sheet_container).findViewById(R.id.provisioned_device_list);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.beacon_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * Expected sets are compared with equals, so order is irrelevant and a repeated name counts
     * once.
     */
    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void fleetListsTheFirstLocationFiltersByTypeAndSwitchesLocation() {
        Activity main = signInNewAccount();
        // Dock is created first, and the fleet opens on it: the first listing holds Dock's two
        // devices and nothing of Yard.
        int dock = location("Dock", 52.37, 4.89);
        int yard = location("Yard", 52.38, 4.90);
        register("blufi", "7000000001", "name", "Dock Gate", "locationId", dock);
        register("beacon", "41", "name", "Dock Pallet", "locationId", dock);
        // Only Yard Cart carries its own coordinates, 52.3801 and 4.9001. The map's last marker is
        // later checked against these, not against Yard's 52.38 and 4.90.
        register("beacon", "42", "name", "Yard Cart", "locationId", yard, "latitude", 52.3801, "longitude", 4.9001);
        register("blufi", "7000000002", "name", "Yard Gate", "locationId", yard);
        // This beacon has no locationId, so it must not appear under either location.
        register("beacon", "43", "name", "Nowhere");

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fleet, 0);
        // Opening the drawer item only schedules the fragment change; the settle lets it run
        // before the fragment type is asserted.
        Host.settle();
        assertTrue(shown(main) instanceof FleetFragment);
        click(main, R.id.fab);
        // The wait and the assertion use the same set, so a wait that ends unmet still fails with
        // the expected and actual names.
        Host.waitFor(() -> names(main).equals(set("Dock Gate", "Dock Pallet")));
        assertEquals(set("Dock Gate", "Dock Pallet"), names(main));

        TabLayout tabs = main.findViewById(R.id.device_type_tab);
        // Tab 1 keeps only the blufi and tab 2 only the beacon, as the expected sets show for the
        // Dock devices.
        tabs.getTabAt(1).select();
        Host.waitFor(() -> names(main).equals(set("Dock Gate")));
        assertEquals(set("Dock Gate"), names(main));
        tabs.getTabAt(2).select();
        Host.waitFor(() -> names(main).equals(set("Dock Pallet")));
        assertEquals(set("Dock Pallet"), names(main));
        // Switched again before the answers come: the list has the last tab's devices alone.
        synchronized (portal) {
            // Both selections are made while the test holds the portal's monitor. The reply to the
            // tab-1 request must not replace the later tab-2 list once answers() lets the replies
            // through.
            tabs.getTabAt(1).select();
            tabs.getTabAt(2).select();
        }
        answers();
        Host.settle();
        assertEquals(set("Dock Pallet"), names(main));

        // The beacons' tab stays selected: the other location's beacons alone are listed.
        shadowOf(main).clickMenuItem(R.id.menu_location);
        // The location dialog lists Yard at position 1, after Dock, which was created first.
        ListView locations = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Yard", locations.getItemAtPosition(1).toString());
        // Clicking with the adapter's own view for position 1 picks Yard. answers() delivers the
        // reply, and the list and the activity title must both follow the switch.
        locations.performItemClick(locations.getAdapter().getView(1, null, locations), 1, 1);
        answers();
        Host.settle();
        assertEquals(set("Yard Cart"), names(main));
        assertEquals("Yard", main.getTitle().toString());

        // The location was switched before the map came up: the map shows it, with its device.
        GoogleMapLocationFragment map = (GoogleMapLocationFragment) ((FleetFragment) shown(main))
                .getChildFragmentManager().findFragmentById(R.id.location_fragment);
        // The map fragment becomes ready only after the switch to Yard. Its marker list and
        // location, read by reflection from mMarkers and mLocation, must describe Yard and not
        // Dock.
        Maps.ready(map);
        List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
        assertEquals(new LatLng(52.3801, 4.9001), markers.get(markers.size() - 1).getPosition());
        assertEquals(yard, ((Location) ReflectionHelpers.getField(map, "mLocation")).getLocationId());
    }

    @Test
    public void fleetSentToTheBackgroundWhileLoadingComesBackWithItsButton() {
        Activity main = signInNewAccount();
        location("Dock", 52.37, 4.89);
        // Robolectric's shadow keeps the ActivityController in its "controller" field. Taking it
        // lets the test drive the lifecycle of this same activity.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        synchronized (portal) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fleet, 0);
            Host.settle();
            // The locations are still loading: the menu has none to offer yet.
            shadowOf(main).clickMenuItem(R.id.menu_location);
            // The activity is paused and stopped while the portal's monitor is still held, so this
            // happens before any location reply.
            controller.pause().stop();
        }
        // They come while the app is in the background: the map is added all the same.
        answers();
        // The child map fragment is checked before restart, so it must have been added while the
        // activity was stopped.
        assertTrue(((FleetFragment) shown(main)).getChildFragmentManager().findFragmentById(R.id.location_fragment) != null);
        // After restart and resume the fab must be VISIBLE again.
        controller.restart().resume();
        Host.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
    }
}
