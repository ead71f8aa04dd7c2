package com.bratavio.bluzone;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;

import com.bratavio.bluzone.Fragments.Devices.GoogleMapLocationFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.Host;
import standin.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map button of a device's screen. The map itself is the stand-in (the Play services app is
 * not here); the screen's code up to it and from its callbacks is the app's.
 */
public class DeviceMapTest extends DevicesRun {

    private GoogleMapLocationFragment openMap(Activity main, String beacon) {
        tapDevice(main, R.id.beaconsButton, beacon);
        click(main, R.id.map_button);
        Host.waitFor(() -> shown(main) instanceof GoogleMapLocationFragment);
        GoogleMapLocationFragment map = (GoogleMapLocationFragment) shown(main);
        Maps.ready(map);
        Host.waitFor(() -> "Dock".equals(main.getTitle().toString()));
        assertEquals("Dock", main.getTitle().toString());
        return map;
    }

    @Test
    public void draggingTheMarkerSavesTheNewPlace() {
        Activity main = signInNewAccount();
        int dock = location("Dock", 52.37, 4.89);
        register("beacon", "31", "name", "Pallet", "locationId", dock, "latitude", 52.3701, "longitude", 4.8901);
        GoogleMapLocationFragment map = openMap(main, "Pallet");

        // The markers drawn last (setting the location clears the map and draws them again).
        List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
        Marker marker = markers.get(markers.size() - 1);
        assertEquals(new LatLng(52.3701, 4.8901), marker.getPosition());
        marker.setPosition(new LatLng(52.3712, 4.8923));
        map.onMarkerDragEnd(marker);
        assertTrue(appears(main, main.getString(R.string.device_saved)));
        assertEquals(52.3712, device("beacon", "31").get("latitude").getAsDouble(), 1e-9);
        assertEquals(4.8923, device("beacon", "31").get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void anAssetTrackableBeaconsBlueDotFollowsItsPosition() {
        Activity main = signInNewAccount();
        int dock = location("Dock", 52.37, 4.89);
        register("blufi", "7000000001", "name", "North", "locationId", dock, "latitude", 52.371, "longitude", 4.89);
        register("blufi", "7000000002", "name", "South", "locationId", dock, "latitude", 52.369, "longitude", 4.89);
        register("beacon", "32", "name", "Cart", "locationId", dock, "assetTrackable", true);
        long now = System.currentTimeMillis();
        portal.addReading(project, "32", "7000000001", now - 2000, Collections.singletonMap("RSSI", -50.0));
        portal.addReading(project, "32", "7000000002", now - 2000, Collections.singletonMap("RSSI", -50.0));
        GoogleMapLocationFragment map = openMap(main, "Cart");

        Host.waitFor(() -> ReflectionHelpers.getField(map, "mRTLSMarker") != null);
        Marker dot = ReflectionHelpers.getField(map, "mRTLSMarker");
        assertEquals(52.370, dot.getPosition().latitude, 1e-9);

        // The north blufi hears it louder now: the next poll moves the dot north.
        portal.addReading(project, "32", "7000000001", now, Collections.singletonMap("RSSI", -40.0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Host.waitFor(() -> dot.getPosition().latitude > 52.3705);
        assertTrue(dot.getPosition().latitude > 52.3705);

        // The map is handed over again, as on each start: one poll stays scheduled.
        Runnable poll = ReflectionHelpers.getField(map, "mRTLSRunnable");
        Maps.ready(map);
        answers();
        assertEquals(1, scheduled(poll));
        // Closed while a poll is out: its answer schedules none.
        synchronized (portal) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            main.onBackPressed();
            Host.settle();
        }
        answers();
        assertEquals(0, scheduled(poll));
    }

    /** How many times the main thread has this runnable waiting. */
    private static int scheduled(Runnable runnable) {
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
             m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == runnable) count++;
        }
        return count;
    }
}
