/*
 * Robolectric tests that provision one beacon end to end, on ProvisioningRun helpers. The first
 * test picks a selfie from the gallery, fills in the name, notes and tags, and checks the progress
 * texts, the iBeacon value written to the beacon, the stored cloud record, the overview count and
 * the beacon list. The other two tests take the app to the background either before the
 * provisioning press or during provisioning. In both, the form must give way to the overview.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.bratavio.sdk.service.BratavioServiceUUIDs;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;

import standin.Host;

public class ProvisionOneDeviceTest extends ProvisioningRun {

    @Test
    public void beaconIsProvisionedWithItsDetailsAndSelfie() throws Exception {
        signInWithBeacons();
        JsonObject config = new JsonObject();
        // These iBeacon values go into the Retail template. The major, 7, is checked later in the
        // bytes the beacon received.
        config.addProperty("iBeacon", true);
        config.addProperty("iBeaconUuid", "11111111-2222-3333-4444-555555555555");
        config.addProperty("iBeaconMajor", 7);
        config.addProperty("iBeaconMinor", 42);
        int retail = portal.addBeaconTemplate(project, "Retail", config);
        int hall = addLocation("Hall", 47.5, -122.25);
        pickDevice(1, "Dock beacon");
        tapItem(templates(), 0);
        placeAt("Hall");

        // The selfie, picked from the gallery.
        ProvisioningProperties properties = waitForProperties(SelfieSelectionFragment.class);
        click(main, R.id.selfie_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Dialog position 1 is the gallery option, so the next started activity must be an
        // ACTION_GET_CONTENT pick.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick is answered with a file Uri to photo(). Both the stored Uri and the image
        // view's drawable are then waited for.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Host.waitFor(() -> properties.getSelfieUri() != null
                && ((ImageView) main.findViewById(R.id.selfie_image)).getDrawable() != null);
        assertNotNull(((ImageView) main.findViewById(R.id.selfie_image)).getDrawable());
        click(main, R.id.selfie_continue);

        type(main, R.id.device_name, "Dock 1");
        type(main, R.id.provisioning_notes, "By the loading dock");
        // The tag text ends with a separator. The stored beacon has 2 tags, so the empty piece
        // after the last comma is not kept.
        type(main, R.id.provisioning_tags, "north, dock, ");
        click(main, R.id.provisioning_button);
        // Collects the progress texts shown until the overview returns; the set is printed if an
        // assertion fails.
        Set<String> shown = watchProgressUntil(() -> screen() instanceof com.bratavio.bluzone.Fragments.OverviewFragment);
        assertTrue(shown.toString(), shown.contains(text(R.string.bzc_state_connecting)));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Writing 1 values of template Retail")));
        assertTrue(shows(text(R.string.provisioning_completed)));

        // The template's iBeacon value reached the beacon over GATT.
        Map<Integer, byte[]> written = ReflectionHelpers.getField(beacons.all.get(0), "properties");
        // The assertion expects 7, the template's iBeaconMajor, at index 16 of the bytes written
        // for PROPERTY_IBEACON. These bytes are read from the beacon's private "properties" map.
        assertEquals(7, written.get(BratavioServiceUUIDs.PROPERTY_IBEACON)[16]);

        Beacon[] stored = new Beacon[1];
        User.getCurrentUser().getCurrentProject().getBeacons((list, error) -> stored[0] = list.get(0));
        Host.waitFor(() -> stored[0] != null);
        assertEquals("Dock 1", stored[0].getName());
        assertEquals("By the loading dock", stored[0].getNotes());
        assertEquals(2, stored[0].getTags().size());
        assertEquals(hall, stored[0].getLocationId());
        assertEquals(47.5, stored[0].getLatitude(), 1e-9);
        // getTemplateId returns text, so the int id is compared as retail + "".
        assertEquals(retail + "", stored[0].getTemplateId());
        assertNotNull(stored[0].getSelfieUrl());

        // The overview counts it, the beacon list shows it.
        assertTrue(eventually(() -> shows("1 / 1")));
        // "1 / 1" is waited for on the overview before the beacon list is opened.
        click(main, R.id.beaconsButton);
        Host.waitFor(() -> shows("Dock 1"));
        assertTrue(shows("Dock 1"));
    }

    @Test
    public void provisioningAfterAReturnFromTheBackgroundLeavesTheForm() {
        reachDockBeaconInHall();
        // The person switches to another app (its state is saved) and back.
        ActivityController<?> host = ReflectionHelpers.getField(shadowOf(main), "controller");
        // The state is saved after stop, as when the person switches apps. The provisioning press
        // comes only after the resume.
        host.pause().stop().saveInstanceState(new Bundle());
        host.restart().resume();
        click(main, R.id.provisioning_button);
        assertTrue(eventually(() -> screen() instanceof com.bratavio.bluzone.Fragments.OverviewFragment));
    }

    @Test
    public void provisioningThatEndsInTheBackgroundLeavesTheFormOnReturn() {
        reachDockBeaconInHall();
        click(main, R.id.provisioning_button);
        ProvisioningFragment form = (ProvisioningFragment) screen();
        ActivityController<?> host = ReflectionHelpers.getField(shadowOf(main), "controller");
        host.pause().stop().saveInstanceState(new Bundle());
        // The activity stays stopped until the form's saved mOutState bundle carries "finished".
        // The resume then has to move to the overview.
        assertTrue(eventually(() -> ((Bundle) ReflectionHelpers.getField(form, "mOutState")).getBoolean("finished")));
        host.restart().resume();
        assertTrue(eventually(() -> screen() instanceof com.bratavio.bluzone.Fragments.OverviewFragment));
    }
}
