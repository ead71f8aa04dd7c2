/*
 * Drives the main activity end to end against the local portal. It covers drawer and back
 * navigation, the overview's counts and rings, and switching projects from the sheet and from
 * settings. It also covers support, cache clearing, sign-out, and resuming after the user is gone.
 * The helpers toggle, navigate and back each finish with slide, which settles pending work and
 * advances the drawer's scroll, so the drawer's open or closed state is final before a test checks
 * it. Screen and text checks read the fragment in R.id.fragment_container and the TextViews by id,
 * and ring reads DecoView's internal series by reflection.
 */
package com.bratavio.bluzone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratavio.bluzone.Fragments.Devices.ProvisionedDevicesFragment;
import com.bratavio.bluzone.Fragments.Fleet.FleetFragment;
import com.bratavio.bluzone.Fragments.Identification.IdentificationFragment;
import com.bratavio.bluzone.Fragments.OverviewFragment;
import com.bratavio.bluzone.Fragments.Provisioning.DeviceSelectionFragment;
import com.bratavio.bluzone.Fragments.Settings.SettingsFragment;
import com.bratavio.bluzone.Fragments.Violations.ViolationsFragment;
import com.bratavio.sdk.cloud.SecureStorage;
import com.bratavio.sdk.cloud.User;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.hookedonplay.decoviewlib.DecoView;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppRun {

    @Test
    public void drawerOpensScreensAndBackUnwinds() {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        toggle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back closes the open drawer first.
        back(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(main) instanceof OverviewFragment);

        // Picking settings twice must leave one back-stack entry, so choosing the screen already
        // shown adds no entry.
        navigate(main, R.id.nav_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        navigate(main, R.id.nav_settings);
        assertEquals(1, backStack(main));
        // Picking the templates item leaves the settings screen shown.
        navigate(main, R.id.nav_templates);
        assertTrue(shown(main) instanceof SettingsFragment);
        navigate(main, R.id.nav_fleet);
        assertTrue(shown(main) instanceof FleetFragment);
        navigate(main, R.id.nav_overview);
        assertTrue(shown(main) instanceof OverviewFragment);

        // On a deeper screen the toggle is an up arrow that acts as back.
        while (backStack(main) > 0) back(main);
        // This is opened from the overview with an empty back stack, so the toolbar's button
        // becomes the up arrow tested next.
        click(main, R.id.blufiButton);
        assertTrue(shown(main) instanceof ProvisionedDevicesFragment);
        toggle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(main) instanceof OverviewFragment);

        // The fleet's device sheet, once shown, closes on back before the fleet screen is popped.
        navigate(main, R.id.nav_fleet);
        // The fab brings the device sheet up collapsed, the state that the first back must hide.
        click(main, R.id.fab);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        back(main);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertTrue(shown(main) instanceof FleetFragment);
        back(main);
        assertTrue(shown(main) instanceof OverviewFragment);
    }

    @Test
    public void overviewCountsDevicesOfTheCurrentProject() {
        long project = portal.addAccount("ann", "ann@example.com", "secret");
        // The data give a blufi count of 1 active out of 2 and a beacon count of 2 active out of
        // 3, with three violations over five devices.
        portal.addDevice("blufi", project, "11", "Hall", "active");
        portal.addDevice("blufi", project, "12", "Yard", "registered");
        portal.addDevice("beacon", project, "21", "Fridge", "active");
        portal.addDevice("beacon", project, "22", "Freezer", "active");
        portal.addDevice("beacon", project, "23", "Door", "offline");
        portal.addViolation(project, "21", "11", "Too warm", "TEMP", "9");
        portal.addViolation(project, "21", "11", "Too warm", "TEMP", "10");
        portal.addViolation(project, null, "12", "Offline", "RSSI", "0");
        Activity main = signIn("ann", "secret");
        // Counts arrive asynchronously, so the test waits for the alert count before reading the
        // others.
        Host.waitFor(() -> text(main, R.id.alertCountButton).equals("2"));

        assertEquals("Default", text(main, R.id.projects_button));
        assertEquals("1 / 2", text(main, R.id.blufiCountButton));
        assertEquals("2 / 3", text(main, R.id.beaconCountButton));
        // Each ring is the count as a percentage: 1 of 2 gives 50, 2 of 3 gives 200/3, and 2
        // alerts over the 5 devices give 40.
        assertEquals(50f, ring(main, R.id.blufiRing), 0.01);
        assertEquals(200f / 3, ring(main, R.id.beaconRing), 0.01);
        assertEquals(40f, ring(main, R.id.alertRing), 0.01);
    }

    @Test
    public void overviewOfAProjectWithoutDevicesShowsEmptyRings() {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");
        // With no devices, each ring must be exactly 0; a 0/0 division giving NaN would fail these
        // zero-delta checks.
        Host.waitFor(() -> text(main, R.id.blufiCountButton).equals("0 / 0"));
        assertEquals(0f, ring(main, R.id.blufiRing), 0);
        assertEquals(0f, ring(main, R.id.beaconRing), 0);
        assertEquals(0f, ring(main, R.id.alertRing), 0);
    }

    @Test
    public void projectSheetSwitchesProjectAndReloadsCounts() {
        portal.addAccount("ann", "ann@example.com", "secret");
        long second = portal.addProject("ann", "Warehouse");
        portal.addDevice("beacon", second, "31", "Shelf", "active");
        Activity main = signIn("ann", "secret");

        click(main, R.id.projects_button);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.projects_list);
        assertEquals(2, list.getCount());
        assertEquals("Warehouse", list.getItemAtPosition(1));
        // Cancelling the sheet closes it without switching, so the next open still lists both
        // projects.
        sheet.findViewById(R.id.cancel_button).performClick();
        Host.settle();
        assertFalse(sheet.isShowing());

        click(main, R.id.projects_button);
        sheet = ShadowDialog.getLatestDialog();
        ListView again = sheet.findViewById(R.id.projects_list);
        // Item 1 is Warehouse; waiting for its "1 / 1" beacon count shows the counts were reloaded
        // for the new project.
        again.performItemClick(again.getChildAt(1), 1, 1);
        Host.waitFor(() -> text(main, R.id.beaconCountButton).equals("1 / 1"));
        assertFalse(sheet.isShowing());
        assertEquals(second, User.getCurrentUser().getCurrentProject().getProjectId());
        assertEquals("Warehouse", text(main, R.id.projects_button));
        assertEquals("1 / 1", text(main, R.id.beaconCountButton));
    }

    @Test
    public void settingsShowsUserAndChangesProject() {
        portal.addAccount("ann", "ann@example.com", "secret");
        long second = portal.addProject("ann", "Warehouse");
        Activity main = signIn("ann", "secret");
        navigate(main, R.id.nav_settings);

        assertEquals("ann", text(main, R.id.username));
        assertEquals("ann@example.com", text(main, R.id.email));
        // The current project is shown as its name followed by its id in parentheses.
        assertEquals("Default (" + User.getCurrentUser().getProjectId() + ")", text(main, R.id.current_project));
        assertTrue(text(main, R.id.version_information).startsWith("Version "));

        click(main, R.id.change_projects_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog marks the current project's entry with "(selected)" instead of its id.
        assertEquals("Default (selected)", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(1);
        Host.waitFor(() -> text(main, R.id.current_project).equals("Warehouse (" + second + ")"));
        assertEquals("Warehouse (" + second + ")", text(main, R.id.current_project));

        // The choice is kept by the portal: a later sign-in starts in it.
        User.getCurrentUser().signOut();
        Activity again = signIn("ann", "secret");
        assertEquals(second, User.getCurrentUser().getCurrentProject().getProjectId());
        assertEquals("Warehouse", text(again, R.id.projects_button));

        // A failed change shows the error and keeps the project.
        navigate(again, R.id.nav_settings);
        portal.stop();
        click(again, R.id.change_projects_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> snackbar(again) != null);
        assertTrue(snackbar(again).getText().toString().contains("127.0.0.1"));
        assertEquals(second, User.getCurrentUser().getCurrentProject().getProjectId());
    }

    @Test
    public void settingsSupportCacheAndSignOut() throws Exception {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");
        navigate(main, R.id.nav_settings);

        click(main, R.id.contact_support_button);
        // Contact support opens a view intent whose link contains "helpdesk".
        Intent support = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertTrue(support.getData().toString().contains("helpdesk"));

        // Picasso's memory cache is reached by reflection and given one bitmap, so clearing it can
        // be seen as a size of 0.
        Cache cache = ReflectionHelpers.getField(Picasso.with(main), "cache");
        cache.set("photo", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        click(main, R.id.clear_cache_button);
        assertEquals(0, cache.size());

        SecureStorage storage = new SecureStorage(main);
        // Stored values for refresh and provider must both be removed by sign-out, along with the
        // portal session and the current user.
        storage.setAlias("refresh", "r1");
        storage.setAlias("provider", "google");
        click(main, R.id.sign_out_button);
        Host.waitFor(() -> portal.sessions("ann") == 0);
        assertEquals(0, portal.sessions("ann"));
        assertNull(User.getCurrentUser());
        assertNull(storage.getValue("refresh"));
        assertNull(storage.getValue("provider"));
        assertTrue(Host.follow(main) instanceof SignInActivity);
    }

    @Test
    public void resumingWithoutUserGoesToSignIn() {
        portal.addAccount("ann", "ann@example.com", "secret");
        signIn("ann", "secret");
        // A separate activity is stopped, the user signs out, and the activity is brought back; on
        // resume it must finish and lead to sign-in.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop();
        User.getCurrentUser().signOut();
        controller.restart().start().resume();
        assertTrue(controller.get().isFinishing());
        assertTrue(Host.follow(controller.get()) instanceof SignInActivity);
    }

    @Test
    public void overviewButtonsOpenTheirScreens() {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");

        int[] buttons = {R.id.blufiCountButton, R.id.beaconsButton, R.id.alertsButton, R.id.identifyButton};
        // The two arrays are parallel: button i must open screens[i], and both of the first two
        // buttons open the provisioned-devices screen. Back returns to the overview after each.
        Class<?>[] screens = {ProvisionedDevicesFragment.class, ProvisionedDevicesFragment.class,
                ViolationsFragment.class, IdentificationFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i], shown(main).getClass());
            back(main);
        }

        click(main, R.id.provisionButton);
        // The appcompat AlertDialog is named in full because android.app.AlertDialog is the
        // imported one.
        androidx.appcompat.app.AlertDialog provision = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The provision dialog offers two choices, and item 1 opens device selection.
        assertEquals(2, provision.getListView().getCount());
        provision.getListView().performItemClick(null, 1, 1);
        Host.settle();
        assertTrue(shown(main) instanceof DeviceSelectionFragment);
    }

    // ---- helpers ----

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static int backStack(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().getBackStackEntryCount();
    }

    /** Taps the toolbar's navigation button (the drawer toggle or the up arrow). */
    private static void toggle(Activity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked; the navigation button is one such
        // child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        slide(main);
    }

    /** Opens the drawer with the toggle and picks the item. */
    private static void navigate(Activity main, int item) {
        toggle(main);
        // The drawer must be open before the item is picked and closed after it.
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        slide(main);
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    private static void back(Activity main) {
        main.onBackPressed();
        slide(main);
    }

    /** The drawer slides as frames are drawn; the host here draws none, so its scroll is computed. */
    private static void slide(Activity main) {
        // Work is settled both before and after the scroll computation, so the drawer state change
        // it triggers is handled before any check.
        Host.settle();
        main.findViewById(R.id.drawer_layout).computeScroll();
        Host.settle();
    }

    /** The value that the ring's fill series (drawn over its background) was moved to. */
    private static float ring(Activity main, int id) {
        DecoView ring = main.findViewById(id);
        // Reflection on DecoView's internal fields; a renamed field makes this helper fail rather
        // than return a value.
        List<?> rings = ReflectionHelpers.getField(ring, "mRings");
        return ReflectionHelpers.getField(rings.get(1), "mValue");
    }

    private static TextView snackbar(Activity activity) {
        // Uses the Material library's id for the snackbar's text view; the helper returns null
        // while no snackbar is shown.
        return activity.findViewById(com.google.android.material.R.id.snackbar_text);
    }
}
