/*
 * Tests the template list in provisioning. For a beacon, the project's beacon templates are
 * listed. After a bulk pick of two beacons and a return from the location screen, the template
 * appears once. A blufi with no templates shows the empty text. A beacon registered in another
 * project shows the already-provisioned error.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.Template;
import com.google.gson.JsonObject;

import org.junit.Test;

import standin.Host;

public class TemplateSelectionTest extends ProvisioningRun {

    @Test
    public void beaconTemplatesOfTheProjectAreListed() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        pickDevice(1, "Dock beacon");
        ListView list = templates();
        assertEquals(1, list.getCount());
        assertTrue(shows("Retail"));
    }

    @Test
    public void bulkTemplatesAreListedOnceAfterComingBack() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        pickBulk("Dock beacon", "Door beacon");
        // The count is polled because templates() returns once loading stops, which may be before
        // the adapter is filled.
        Host.waitFor(() -> templates().getCount() == 1);
        tapItem(templates(), 0);
        Host.waitFor(() -> screen() instanceof GoogleMapsLocationSelectionFragment);
        main.onBackPressed();
        Host.settle();
        // A fetch of the same list, sent after any that the screen sent, has come back.
        boolean[] fetched = {false};
        Template.getBeaconTemplates(beacons.all.get(0).id + "", (list, error) -> fetched[0] = true);
        Host.waitFor(() -> fetched[0]);
        // A count of 1 shows that reloading on return did not add the template a second time.
        assertEquals(1, templates().getCount());
    }

    @Test
    public void noTemplatesShowsItsText() {
        signInWithBeacons();
        pickDevice(0, "Lab blufi");
        templates();
        assertTrue(shows(text(R.string.no_templates_error)));
    }

    @Test
    public void beaconOfAnotherProjectIsAlreadyProvisioned() {
        signInWithBeacons();
        long other = portal.addProject("ann", "Other");
        portal.addDevice("beacon", other, beacons.all.get(0).id + "", "Dock", "active");
        pickDevice(1, "Dock beacon");
        templates();
        assertTrue(shows(text(R.string.already_provisioned_error)));
    }
}
