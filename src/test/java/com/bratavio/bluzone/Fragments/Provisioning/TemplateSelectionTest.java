package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bratavio.bluzone.R;
import com.google.gson.JsonObject;

import org.junit.Test;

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
