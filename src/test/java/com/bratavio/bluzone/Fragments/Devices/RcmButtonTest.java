/*
 * Robolectric tests of the remote condition monitoring controls on a provisioned beacon's detail
 * screen, with the beacon either advertising or not. openDatalogBeacon sets the shared fields
 * mStandIn and mMain, provisions one beacon from Beacons.installHost with a template that has
 * datalog on, and opens its details from the beacon list with a synthetic tap. The first test
 * answers the password prompt and checks the reading progress, the success text and a single RCM
 * upload. The second test checks that the button stays disabled until the beacon advertises. find
 * walks view trees to locate dialog text and the password field.
 */
package com.bratavio.bluzone.Fragments.Devices;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavio.bluzone.AppRun;
import com.bratavio.bluzone.DevicesRun;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.BulkProvisioner;
import com.bratavio.sdk.cloud.domain.RCMQueue;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import standin.Beacons;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote condition monitoring from a beacon's details, with the beacon stand-in in range or not. */
public class RcmButtonTest extends AppRun {
    /**
     * The first beacon of Beacons.installHost. Its advertising flag decides whether it is in
     * range, and its password answers the prompt.
     */
    private Beacons.Beacon mStandIn;
    /**
     * The activity signed in by openDatalogBeacon; the one-argument shows() reads its screen
     * texts.
     */
    private Activity mMain;

    /** A beacon whose template turns the data log on, opened from the beacon list. */
    private ProvisionedDeviceFragment openDatalogBeacon(boolean inRange) {
        // The advertising flag is set before sign-in and provisioning, so the detail screen starts
        // with the beacon in range or out of it.
        mStandIn = Beacons.installHost().all.get(0);
        mStandIn.advertising = inRange;
        long project = portal.addAccount("ann", "ann@example.com", "secret");
        JsonObject config = new JsonObject();
        config.addProperty("datalog", true);
        long template = portal.addBeaconTemplate(project, "Datalog", config);
        mMain = signIn("ann", "secret");
        boolean[] done = new boolean[1];
        // The id is turned into text with Long.toUnsignedString, so an id with the top bit set is
        // written as a large positive number and not a negative one. The callback copies success
        // into done[0], so a failed provision leaves the wait below unmet.
        new BulkProvisioner(new ArrayList<>(Collections.singletonList(Long.toUnsignedString(mStandIn.id))), null,
                template, "beacon", "Dock", project, true).provision(mMain, (success, error) -> done[0] = success);
        Host.waitFor(() -> done[0]);

        click(mMain, R.id.beaconsButton);
        RecyclerView list = mMain.findViewById(R.id.provisioned_device_list);
        // The wait for rows comes first because getChildAt(0) is null while the list has no
        // children.
        Host.waitFor(() -> DevicesRun.showsRows(list));
        // A touch pair is dispatched to the list because RecyclerView has no item-click call like
        // ListView's performItemClick.
        tap(list, list.getChildAt(0));
        return (ProvisionedDeviceFragment) ((FragmentActivity) mMain).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    private static void tap(View parent, View child) {
        // getX and getY are relative to the parent, so the point is the child's centre in the
        // parent's coordinates. For example, a child at x 0 with width 200 is touched at x 100.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so the pair reads as a tap. The
        // meta state is 0.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /**
     * contains looks for an exact entry among Host.screenTexts, so a text that only includes the
     * string does not match.
     */
    private boolean shows(String text) {
        return Host.screenTexts(mMain).contains(text);
    }

    /**
     * Searches the dialog's whole decor view for a TextView whose text equals the string exactly.
     */
    private static boolean shows(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void monitoringAsksForThePasswordThenReadsAndUploads() {
        ProvisionedDeviceFragment details = openDatalogBeacon(true);
        Button rcm = details.getView().findViewById(R.id.rcm_button);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.rcm_layout).getVisibility());
        // The layout is visible because the template turns the data log on. The button is waited
        // on rather than asserted because it becomes enabled only after a later update.
        Host.waitFor(rcm::isEnabled);

        click(mMain, R.id.rcm_button);
        // The latest dialog counts as the prompt only once it is an AlertDialog and showing. A
        // ProgressDialog is shown alongside it, as the next assertion checks.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(prompt, mMain.getString(R.string.required_password)));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        findEditText(prompt).setText(mStandIn.password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shows(mMain.getString(R.string.success_rcm)));

        assertTrue(shows(mMain.getString(R.string.success_rcm)));
        boolean reading = false;
        // Each ProgressDialog shown so far must be dismissed by now, and at least one must have
        // carried the state_reading message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof ProgressDialog)) continue;
            assertFalse(dialog.isShowing());
            reading |= mMain.getString(R.string.state_reading).equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
        }
        assertTrue(reading);
        Host.waitFor(() -> RCMQueue.count(RCMQueue.class) == 0); // uploaded, sync recorded
        assertEquals(1, portal.rcmUploads().size());
        // The portal recorded exactly one upload, and its "packets" field is 2.
        assertEquals(2, portal.rcmUploads().get(0).get("packets").getAsInt());
    }

    @Test
    public void theButtonWaitsForTheBeaconToComeInRange() {
        ProvisionedDeviceFragment details = openDatalogBeacon(false);
        Button rcm = details.getView().findViewById(R.id.rcm_button);
        Host.settle();
        // The beacon is not advertising, so the button starts disabled.
        assertFalse(rcm.isEnabled());
        // performClick calls the click listener even on a disabled view, which is how the
        // not-in-range message is reached here.
        rcm.performClick();
        Host.settle();
        assertTrue(shows(mMain.getString(R.string.beacon_not_in_range)));

        // Once the beacon advertises, the same button must become enabled without reopening the
        // screen.
        mStandIn.advertising = true;
        Host.waitFor(rcm::isEnabled);
        assertTrue(rcm.isEnabled());
    }

    private static EditText findEditText(AlertDialog dialog) {
        // Passing null text makes find return the first EditText in depth-first order, which is
        // the prompt's password field.
        return (EditText) find(dialog.getWindow().getDecorView(), null);
    }

    /** The first view showing the text, or with no text given the first EditText. */
    private static View find(View view, String text) {
        // With null text any EditText matches. Otherwise any TextView whose text equals the string
        // exactly matches, and Button and EditText count as TextViews. Each view is checked before
        // its children, so the first match in pre-order wins.
        if (text == null ? view instanceof EditText : view instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when no view in this subtree matches.
        return null;
    }
}
