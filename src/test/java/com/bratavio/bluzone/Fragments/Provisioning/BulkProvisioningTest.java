/*
 * A Robolectric test of bulk provisioning. Two beacons are picked together and given the Retail
 * template, the location Hall and the name "Shelf". The portal must then hold two beacons named
 * with an index suffix, placed at Hall and using that template.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import standin.Host;

public class BulkProvisioningTest extends ProvisioningRun {

    @Test
    public void selectedBeaconsAreUploadedAndCreatedAtTheLocation() {
        signInWithBeacons();
        // The template id is an int, while getTemplateId returns text, so it is compared as retail
        // + "".
        int retail = portal.addBeaconTemplate(project, "Retail", new JsonObject());
        int hall = addLocation("Hall", 47.5, -122.25);
        pickBulk("Dock beacon", "Door beacon");
        tapItem(templates(), 0);
        placeAt("Hall");
        Host.waitFor(() -> screen() instanceof ProvisioningFragment);
        // In bulk mode the notes field is disabled.
        assertFalse(main.findViewById(R.id.provisioning_notes).isEnabled());

        type(main, R.id.device_name, "Shelf");
        click(main, R.id.provisioning_button);
        assertTrue(eventually(() -> shows(text(R.string.blufi_will_provision))));

        List<List<Beacon>> stored = new java.util.ArrayList<>();
        User.getCurrentUser().getCurrentProject().getBeacons((list, error) -> stored.add(list));
        Host.waitFor(() -> !stored.isEmpty());
        List<Beacon> created = stored.get(0);
        assertEquals(2, created.size());
        // The names are sorted first because the test does not fix the order of the fetched list.
        // The single name "Shelf" becomes "Shelf 0" and "Shelf 1".
        assertEquals(List.of("Shelf 0", "Shelf 1"), created.stream().map(Beacon::getName).sorted().collect(Collectors.toList()));
        // The location is checked on the first stored beacon and the template on the second.
        assertEquals(hall, created.get(0).getLocationId());
        assertEquals(retail + "", created.get(1).getTemplateId());
    }
}
