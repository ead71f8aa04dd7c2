/*
 * Robolectric tests of the identify screen, which lists nearby beacons that are registered in the
 * cloud, under their cloud names. Two beacons from Beacons.installHost are registered, and so is
 * id "77", which matches no beacon in Beacons.all. The list must hold just the two. The first test
 * sorts the list by swipe and opens the details of the top entry. The second test stops and
 * resumes the activity and checks that a beacon which starts advertising afterwards still gets
 * listed.
 */
package com.bratavio.bluzone.Fragments.Identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratavio.bluzone.DevicesRun;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.beacons.SBeacon;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Beacons;
import standin.Host;

public class IdentificationFragmentTest extends DevicesRun {

    @Test
    public void nearbyProvisionedBeaconsShowUnderTheirCloudNamesAndOpenTheirDetails() {
        Beacons beacons = Beacons.installHost();
        Activity main = signInNewAccount();
        register("beacon", String.valueOf(beacons.all.get(0).id), "name", "Cold room", "tags", new JsonArray());
        register("beacon", String.valueOf(beacons.all.get(1).id), "name", "Front door", "tags", new JsonArray());
        // This registered id matches none of the installed beacons, so it never reaches the list,
        // which stops at 2 rows.
        register("beacon", "77", "name", "Far away", "tags", new JsonArray());

        click(main, R.id.identifyButton);
        ListView list = main.findViewById(R.id.beacon_list);
        Host.waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Cold room", "Front door"), names(list));

        // A swipe down sorts by path loss: the door beacon is heard louder at the same power.
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(main.findViewById(R.id.sort_beacons), "mListener");
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, which runs the same refresh a swipe would.
        swipe.onRefresh();
        assertEquals(Arrays.asList("Front door", "Cold room"), names(list));

        // After the sort, position 0 is Front door, so the details opened must be those of
        // beacons.all.get(1).
        list.performItemClick(null, 0, 0);
        Host.waitFor(() -> main.findViewById(R.id.device_identifier) != null);
        TextView identifier = main.findViewById(R.id.device_identifier);
        // The identifier text starts with the beacon's id followed by a newline.
        assertTrue(identifier.getText().toString().startsWith(beacons.all.get(1).id + "\n"));
        // The first screen text of the details is the cloud name.
        assertEquals("Front door", Host.screenTexts(main).get(0));
    }

    @Test
    public void scanningGoesOnAfterAReturnToTheApp() {
        Beacons beacons = Beacons.installHost();
        Activity main = signInNewAccount();
        register("beacon", String.valueOf(beacons.all.get(0).id), "name", "Cold room", "tags", new JsonArray());
        register("beacon", String.valueOf(beacons.all.get(1).id), "name", "Front door", "tags", new JsonArray());
        // The door beacon is silent from the start, so the list first settles at one row.
        beacons.all.get(1).advertising = false;
        click(main, R.id.identifyButton);
        ListView list = main.findViewById(R.id.beacon_list);
        Host.waitFor(() -> list.getCount() == 1);

        // The person leaves the app for a moment; meanwhile the door beacon comes into range.
        ActivityController<?> host = ReflectionHelpers.getField(shadowOf(main), "controller");
        // Pausing and stopping, then restarting and resuming, mimics a short switch to another app
        // on the same activity instance.
        host.pause().stop();
        host.restart().resume();
        beacons.all.get(1).advertising = true;
        // The list can reach 2 only if the scan runs again after the resume, since the beacon
        // starts advertising only then.
        Host.waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Cold room", "Front door"), names(list));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads every adapter item as an SBeacon through getCount and getItemAtPosition, not just
        // the rows on screen.
        for (int i = 0; i < list.getCount(); i++) names.add(((SBeacon) list.getItemAtPosition(i)).getName());
        return names;
    }
}
