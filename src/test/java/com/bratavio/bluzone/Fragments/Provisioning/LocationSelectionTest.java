/*
 * Robolectric tests of the location step of provisioning, using ProvisioningRun helpers. One test
 * checks that continuing without a marker shows an error, then that the marker placed at Hall
 * carries the location, its coordinates and the chosen template on to the selfie screen. Another
 * checks that coming back to the map screen does not list the locations twice. The third checks
 * that a bulk selection refuses a marker that came from a GPS fix alone.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationListener;

import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.User;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.Host;
import standin.Maps;

public class LocationSelectionTest extends ProvisioningRun {

    @Test
    public void markerAtTheChosenLocationGoesOnToTheSelfie() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        addLocation("Dock", 10, 20);
        int hall = addLocation("Hall", 47.5, -122.25);
        pickDevice(1, "Dock beacon");
        tapItem(templates(), 0);

        // Without a map there is no marker yet.
        click(main, R.id.map_continue_button);
        // Continue is pressed before the map is ready, so no marker exists and the error text must
        // show.
        assertTrue(shows(text(R.string.location_set_error)));

        placeAt("Hall");
        ProvisioningProperties properties = waitForProperties(SelfieSelectionFragment.class);
        assertEquals(hall, properties.getLocation().getLocationId());
        // The device position equals Hall's coordinates within 1e-9 because the marker was placed
        // at the chosen location.
        assertEquals(47.5, properties.getDeviceLocation().latitude, 1e-9);
        assertEquals(-122.25, properties.getDeviceLocation().longitude, 1e-9);
        assertEquals("Retail", properties.getTemplate().getName());
    }

    @Test
    public void locationsAreListedOnceAfterComingBack() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        addLocation("Dock", 10, 20);
        addLocation("Hall", 47.5, -122.25);
        pickDevice(1, "Dock beacon");
        tapItem(templates(), 0);
        placeAt("Hall");
        Host.waitFor(() -> screen() instanceof SelfieSelectionFragment);
        main.onBackPressed();
        Host.settle();
        // A fetch of the locations, sent after the screen's own, has come back.
        boolean[] fetched = {false};
        // The callback only sets the flag, and the wait ends once this later fetch has returned.
        User.getCurrentUser().getCurrentProject().getLocations((list, error) -> fetched[0] = true);
        Host.waitFor(() -> fetched[0]);
        // The screen's mLocations must hold 2, one per location created, after the return from the
        // selfie screen.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(screen(), "mLocations")).size());
    }

    @Test
    public void bulkNeedsALocation() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        pickBulk("Dock beacon", "Door beacon");
        tapItem(templates(), 0);
        Host.waitFor(() -> screen() instanceof GoogleMapsLocationSelectionFragment);
        // The screen is its own OnMapReadyCallback, so Maps.ready starts its map directly.
        Maps.ready((OnMapReadyCallback) screen());
        // A fix places the marker, but no location was chosen.
        android.location.Location fix = new android.location.Location("gps");
        // The fix is fed straight to the screen's onLocationChanged, with no location service
        // involved.
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        ((LocationListener) screen()).onLocationChanged(fix);
        click(main, R.id.map_continue_button);
        // In bulk mode a marker alone is not enough, so continuing shows location_bulk_error.
        assertTrue(shows(text(R.string.location_bulk_error)));
    }
}
