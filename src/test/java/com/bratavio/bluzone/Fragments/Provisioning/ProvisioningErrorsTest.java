/*
 * Tests how provisioning behaves when it fails or is cancelled, driving the app through the
 * helpers inherited from ProvisioningRun, which set main, beacons and project on sign-in. In two
 * tests the provisioning form is reached with its template deleted in the portal, so every attempt
 * fails. The first test checks that the attempt is retried and then shows the error. The second
 * checks that the retries go on after the person leaves the form. The other tests check that tag
 * lookups still report completion when the portal is stopped, and that cancelling from the
 * progress dialog ends the attempt without an error.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.TagHelper;
import com.bratavio.sdk.cloud.Tag;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import standin.Host;

public class ProvisioningErrorsTest extends ProvisioningRun {

    @Test
    public void failureIsRetriedThreeTimesThenShown() {
        reachProvisioningWithTheTemplateGone();

        click(main, R.id.provisioning_button);
        // Collects each distinct progress message while the looper runs, stopping once an error
        // message is on screen, so the retry message can be checked afterwards even though it has
        // already been replaced.
        Set<String> shown = watchProgressUntil(() -> shows(text(R.string.provisioning_error_format, "")));
        assertTrue(shown.contains(text(R.string.retrying_provisioning)));
        assertTrue(shows(text(R.string.provisioning_error_format, "Template")));
        // The fragment's retry counter is read by reflection; a value of 3 after the error shows
        // that the error came only after three retries.
        assertEquals(3, (int) ReflectionHelpers.getField(screen(), "mRetryCount"));
    }

    @Test
    public void retryAfterLeavingForAnotherScreenGoesOn() {
        reachProvisioningWithTheTemplateGone();
        // The form is kept in a local because screen() returns the fleet screen once the drawer is
        // used, and the later checks must look at this fragment.
        Fragment form = screen();

        click(main, R.id.provisioning_button);
        // Waiting for the retry message means the drawer navigation happens while a retry is
        // pending, not before the first attempt.
        assertTrue(eventually(() -> text(R.string.retrying_provisioning).equals(progress())));
        // While the retry waits, the person opens the fleet from the drawer.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fleet, 0);
        Host.settle();
        // A null view means the form's view is gone, yet the checks that follow expect its retries
        // to continue to the error and the count of 3.
        assertNull(form.getView());
        assertTrue(eventually(() -> shows(text(R.string.provisioning_error_format, ""))));
        assertEquals(3, (int) ReflectionHelpers.getField(form, "mRetryCount"));
    }

    private void reachProvisioningWithTheTemplateGone() {
        ProvisioningProperties properties = reachDockBeaconInHall();
        // The template goes away in the portal meanwhile: every attempt fails.
        boolean[] deleted = new boolean[1];
        // The one-element array lets the callback write a flag that the wait condition reads; the
        // wait means the template is gone before the provisioning button is pressed.
        properties.getTemplate().delete((success, error) -> deleted[0] = success);
        Host.waitFor(() -> deleted[0]);
    }

    @Test
    public void failedTagLookupsStillComplete() {
        signInWithBeacons();
        // With the portal stopped, each tag lookup fails.
        portal.stop();
        List<List<Tag>> completed = new ArrayList<>();
        TagHelper.ConfigureTags(Arrays.asList("north", "dock"), completed::add);
        Host.waitFor(() -> !completed.isEmpty());
        // Exactly one completion is expected for the two names: not none because lookups failed,
        // and not one per name.
        assertEquals(1, completed.size());
    }

    @Test
    public void cancelFromTheDialogCancelsTheTransaction() {
        ProvisioningProperties properties = reachDockBeaconInHall();
        click(main, R.id.provisioning_button);
        // The cancel is pressed while the attempt is still connecting, so there is a transaction
        // in progress to cancel.
        assertTrue(eventually(() -> "Connecting to the device".equals(progress())));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The attempt ends (the screen may sleep again) once the portal has answered the cancel, and
        // the beacon's last state change comes from the service's thread.
        Host.waitFor(() -> !screen().getView().getKeepScreenOn() && properties.getBeacon().getConnectionState() == 0);

        assertNull(progress());
        assertFalse(shows(text(R.string.provisioning_error_format, "")));
        assertTrue(screen() instanceof ProvisioningFragment);
        // The beacons are fetched from the portal itself; the first one must still be
        // "registered", so the cancelled attempt changed nothing stored there.
        List<Beacon> stored = new ArrayList<>();
        User.getCurrentUser().getCurrentProject().getBeacons((list, error) -> stored.addAll(list));
        Host.waitFor(() -> !stored.isEmpty());
        assertEquals("registered", stored.get(0).getStatus());
    }
}
