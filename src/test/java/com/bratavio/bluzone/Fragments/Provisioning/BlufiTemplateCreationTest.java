/*
 * A Robolectric test of creating a blufi Wi-Fi template during provisioning, on ProvisioningRun
 * helpers. The create button is pressed at each stage of an incomplete form, and each press must
 * show the next validation error: first the name, then the SSID, then enterprise security. A valid
 * form then moves on to the location map with the new template in ProvisioningProperties. The
 * blufi is provisioned with that template and stored under its name.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.Blufi;
import com.bratavio.sdk.cloud.BlufiTemplate;
import com.bratavio.sdk.cloud.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

public class BlufiTemplateCreationTest extends ProvisioningRun {

    @Test
    public void createdTemplateIsRefusedUntilValidThenCarriedOn() {
        signInWithBeacons();
        addLocation("Hall", 47.5, -122.25);
        pickDevice(0, "Lab blufi");
        // templates() opens the template list for the picked blufi; the menu item then opens the
        // creation form.
        templates();
        shadowOf(main).clickMenuItem(R.id.menu_item_template);
        Host.settle();
        assertTrue(pressShows(R.string.bzc_template_error_name));

        type(main, R.id.wifi_name, "Office");
        assertTrue(pressShows(R.string.bzc_template_error_ssid));

        type(main, R.id.wifi_ssid, "office-net");
        type(main, R.id.wifi_passphrase, "pass phrase");
        ((Spinner) main.findViewById(R.id.security_spinner)).setSelection(3);
        // The security spinner's position 3 is refused with the enterprise error. Position 2 is
        // accepted, and the template records it as "WPA2".
        assertTrue(pressShows(R.string.bzc_template_error_enterprise));

        ((Spinner) main.findViewById(R.id.security_spinner)).setSelection(2);
        click(main, R.id.wifi_create_button);
        ProvisioningProperties properties = waitForProperties(GoogleMapsLocationSelectionFragment.class);
        BlufiTemplate template = (BlufiTemplate) properties.getTemplate();
        assertEquals("Office", template.getName());
        assertEquals("WPA2", template.getSecurityType().getSecurityTypeKey());
        // A positive id means the portal stored the new template.
        assertTrue(template.getTemplateId() > 0);
        assertEquals("Lab blufi", properties.getBeacon().getName());

        // The blufi is provisioned with it.
        placeAt("Hall");
        Host.waitFor(() -> screen() instanceof SelfieSelectionFragment);
        click(main, R.id.selfie_continue);
        click(main, R.id.provisioning_button);
        assertTrue(eventually(() -> shows(text(R.string.provisioning_completed))));
        List<Blufi> stored = new ArrayList<>();
        // The callback adds the fetched list to stored, so stored stays empty until the fetch
        // returns.
        User.getCurrentUser().getCurrentProject().getBlufis((list, error) -> stored.addAll(list));
        Host.waitFor(() -> !stored.isEmpty());
        assertEquals("Office", stored.get(0).getBlufiTemplateName());
    }

    /**
     * Presses create and reports at once whether the message's text is on screen; it does not
     * wait.
     */
    private boolean pressShows(int message) {
        click(main, R.id.wifi_create_button);
        return shows(text(message));
    }
}
