package com.bratavio.bluzone.Fragments.Provisioning;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratavio.bluzone.AppRun;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.Location;
import com.bratavio.sdk.cloud.User;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Beacons;
import standin.Host;
import standin.Maps;

import static org.robolectric.Shadows.shadowOf;

/** The provisioning screens as a person goes through them, from the overview's provision button. */
public abstract class ProvisioningRun extends AppRun {
    protected Beacons beacons;
    protected long project;
    protected FragmentActivity main;

    protected void signInWithBeacons() {
        beacons = Beacons.installHost();
        project = portal.addAccount("ann", "ann@example.com", "secret");
        main = (FragmentActivity) signIn("ann", "secret");
    }

    /** Provision button, blufi (0) or beacon (1), then a tap on the device with this name. */
    protected void pickDevice(int type, String name) {
        click(main, R.id.provisionButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
        Host.settle();
        ListView list = main.findViewById(R.id.beacon_list);
        Host.waitFor(() -> position(list, name) >= 0);
        tapItem(list, position(list, name));
    }

    protected static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String text = item instanceof SBeacon ? ((SBeacon) item).getName() : String.valueOf(item);
            if (name.equals(text)) return i;
        }
        return -1;
    }

    protected static void tapItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.settle();
    }

    /** The template list, once loaded (or its empty text shown). */
    protected ListView templates() {
        ListView list = main.findViewById(R.id.template_list);
        Host.waitFor(() -> main.findViewById(R.id.loading_progress) == null
                || main.findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE);
        return list;
    }

    protected boolean shows(String text) {
        return Host.screenTexts(main).stream().anyMatch(t -> t.contains(text));
    }

    protected String text(int id, Object... args) {
        return main.getString(id, args);
    }

    protected Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The provisioning properties of the screen reached, once it is of this class. */
    protected ProvisioningProperties waitForProperties(Class<? extends Fragment> type) {
        Host.waitFor(() -> type.isInstance(screen()));
        return ReflectionHelpers.getField(screen(), "mProperties");
    }

    /** A location of the current project, made as the app makes one; returns its id. */
    protected int addLocation(String name, double latitude, double longitude) {
        Location location = new Location();
        location.setName(name);
        location.setCntrLatitude(latitude);
        location.setCntrLongitude(longitude);
        Location[] made = new Location[1];
        User.getCurrentUser().getCurrentProject().createLocation(location, (l, error) -> made[0] = l);
        Host.waitFor(() -> made[0] != null);
        return made[0].getLocationId();
    }

    /** On the location screen: the map comes up, the location is chosen from the menu (or none). */
    protected void placeAt(String location) {
        Host.waitFor(() -> screen() instanceof GoogleMapsLocationSelectionFragment);
        Maps.ready((OnMapReadyCallback) screen());
        if (location != null) {
            // The menu lists the locations once they have come.
            Host.waitFor(() -> !((List<?>) ReflectionHelpers.getField(screen(), "mLocations")).isEmpty());
            shadowOf(main).clickMenuItem(R.id.menu_location);
            ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
            tapItem(list, position(list, location));
        }
        click(main, R.id.map_continue_button);
    }

    /** Beacons, a long press on the first and taps on the others, then the bulk action. */
    protected void pickBulk(String... names) {
        click(main, R.id.provisionButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.settle();
        ListView list = main.findViewById(R.id.beacon_list);
        Host.waitFor(() -> Arrays.stream(names).allMatch(name -> position(list, name) >= 0));
        int first = position(list, names[0]);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(first, null, list), first, first);
        for (int i = 1; i < names.length; i++) tapItem(list, position(list, names[i]));
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_bulk, 0);
        Host.settle();
    }

    /** Runs the main looper, letting other threads work, until the condition holds (up to a minute). */
    protected static boolean eventually(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /** The message of the progress dialog shown, or null. */
    protected static String progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        CharSequence message = dialog instanceof ProgressDialog && dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage() : null;
        return message != null ? message.toString() : null;
    }

    /** The messages of the progress dialog, as they change, until the condition holds. */
    protected static Set<String> watchProgressUntil(BooleanSupplier condition) {
        Set<String> shown = new LinkedHashSet<>();
        eventually(() -> {
            if (progress() != null) shown.add(progress());
            return condition.getAsBoolean();
        });
        return shown;
    }

    /** From the overview to the provisioning form of this beacon, template and location, without a selfie. */
    protected ProvisioningProperties reachProvisioning(String beacon, String location) {
        pickDevice(1, beacon);
        tapItem(templates(), 0);
        placeAt(location);
        Host.waitFor(() -> screen() instanceof SelfieSelectionFragment);
        click(main, R.id.selfie_continue);
        return waitForProperties(ProvisioningFragment.class);
    }

    /** Signs in with the beacons and reaches the form for "Dock beacon" with the Retail template in Hall. */
    protected ProvisioningProperties reachDockBeaconInHall() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        addLocation("Hall", 47.5, -122.25);
        return reachProvisioning("Dock beacon", "Hall");
    }

    /** A small JPEG, as a camera or the gallery would give one. */
    protected File photo() throws IOException {
        File file = new File(main.getCacheDir(), "site.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
