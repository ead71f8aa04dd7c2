/*
 * Drives a device's detail screen through the app on a signed-in account whose devices are
 * registered with direct portal calls, then checks the screen against what the portal holds. Each
 * test reaches the screen by opening a list from the overview and tapping a row. Where a test
 * needs to see the screen's refresh or a failed save, it changes data through the portal after the
 * app has loaded it. The timed signal reads run by moving the main looper's clock. Photos are
 * handed to the app as camera and gallery results and checked by downloading the uploaded selfie.
 */
package com.bratavio.bluzone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavio.bluzone.Fragments.Devices.ProvisionedDevicesFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's screen, opened from its row: what it shows, and renaming, tags and delete. */
public class DeviceDetailsTest extends DevicesRun {
    /**
     * The id is larger than Long.MAX_VALUE, so it does not fit a signed long; the screen is
     * expected to show it as given, with its hex form on a second line.
     */
    private static final String BEACON = "18364758544493064720"; // above 2^63: FEDCBA9876543210

    @Test
    public void blufiShowsItsWifiAndRefreshesFromTheServer() {
        Activity main = signInNewAccount();
        JsonObject security = json("securityTypeKey", "WPA2", "enterprise", false);
        // The template is made first because the blufi links to it by id, and the screen reads the
        // SSID and security type through that link.
        int template = call("POST", "/portal/papis/v1/projects/" + project + "/blufiTemplates",
                json("name", "Office", "ssid", "bz-office", "passphrase", "pass1234", "securityType", security))
                .getAsJsonObject().get("templateId").getAsInt();
        register("blufi", "7012345678", "name", "Gate", "templateId", template);
        RecyclerView list = openList(main, R.id.blufiButton);
        // Renamed elsewhere after the list was loaded: the screen refreshes to the new name.
        call("PUT", "/portal/sapis/v1/provisioning/blufis/7012345678", json("name", "Gate North"));
        // The row still reads "Gate", as the list was loaded before the rename, so the later wait
        // for "Gate North" shows that the screen fetched the device again.
        tapRow(list, "Gate");
        Host.waitFor(() -> "Gate North".equals(text(main, R.id.device_name)));

        assertEquals("7012345678", text(main, R.id.device_identifier));
        assertEquals("registered", text(main, R.id.device_status));
        assertEquals("bz-office", text(main, R.id.blufi_ssid));
        assertEquals("WPA2", text(main, R.id.blufi_security));
        assertEquals(View.VISIBLE, main.findViewById(R.id.blufi_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.beacon_layout).getVisibility());
    }

    @Test
    public void beaconShowsItsFramesAndTheBlufiSignalEveryFiveSeconds() {
        Activity main = signInNewAccount();
        // A major of -1 is shown as 65535, which is -1 read as an unsigned 16-bit value.
        JsonObject frames = json("iBeacon", true, "iBeaconUuid", "b9407f30-f5f8-466e-aff9-25556b57fe6d",
                "iBeaconMajor", -1, "iBeaconMinor", 7, "eddystoneUid", true, "eddystoneUidNamespace", "edd1ebeac04e5defa017",
                "eddystoneUidInstance", "0000000000a1", "eddystoneUrl", true, "eddystoneUrlUrl", "https://example.com/p");
        long template = portal.addBeaconTemplate(project, "Frames", frames);
        register("beacon", BEACON, "name", "Pallet", "templateId", template);
        long now = System.currentTimeMillis();
        // The reading is timed one second before now and names blufi 7012345678 as the hearer; the
        // screen shows its RSSI of -61 in the signal line.
        portal.addReading(project, BEACON, "7012345678", now - 1000, Collections.singletonMap("RSSI", -61.0));
        tapDevice(main, R.id.beaconsButton, "Pallet");

        assertEquals(BEACON + "\nFEDCBA9876543210", text(main, R.id.device_identifier));
        // The UUID is stored in lower case and shown in upper case.
        assertEquals("B9407F30-F5F8-466E-AFF9-25556B57FE6D", text(main, R.id.iBeacon_uuid));
        assertEquals("65535", text(main, R.id.iBeacon_major));
        assertEquals("7", text(main, R.id.iBeacon_minor));
        assertEquals("edd1ebeac04e5defa017", text(main, R.id.eddystone_uid_namespace));
        assertEquals("0000000000a1", text(main, R.id.eddystone_uid_identifier));
        assertEquals("https://example.com/p", text(main, R.id.eddystone_url));
        for (int layout : new int[]{R.id.beacon_layout, R.id.ibeacon_layout, R.id.eddystone_uid_layout, R.id.eddystone_URL_layout}) {
            assertEquals(View.VISIBLE, main.findViewById(layout).getVisibility());
        }
        assertEquals(View.GONE, main.findViewById(R.id.blufi_layout).getVisibility());
        Host.waitFor(() -> main.getString(R.string.blufi_signal_format, -61).equals(text(main, R.id.beacon_signal)));
        assertEquals(main.getString(R.string.blufi_signal_format, -61), text(main, R.id.beacon_signal));

        portal.addReading(project, BEACON, "7012345678", now, Collections.singletonMap("RSSI", -48.0));
        // Moving the main clock by 5 seconds runs the screen's next signal read, which picks up
        // the newer reading at -48.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.waitFor(() -> main.getString(R.string.blufi_signal_format, -48).equals(text(main, R.id.beacon_signal)));
        assertEquals(main.getString(R.string.blufi_signal_format, -48), text(main, R.id.beacon_signal));

        // The map opens while a read is out: no read is scheduled behind it.
        Object details = shown(main);
        // The handler and runnable are the screen's own fields, read by reflection so the test can
        // check what is still queued after the map opens.
        Handler handler = ReflectionHelpers.getField(details, "mRSSIHandler");
        synchronized (portal) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            click(main, R.id.map_button);
        }
        // Lets the read that was sent inside the synchronized block come back and run its callback
        // before the check below.
        answers();
        // If the callback had queued another read after the map opened, the handler would still
        // hold the runnable here.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(details, "mRSSIRunnable")));
    }

    /** The device's tags on the portal: value to id. */
    private Map<String, Integer> tags(String beacon) {
        // A map from tag value to tag id. If two tags share a value, the later one overwrites the
        // earlier.
        Map<String, Integer> tags = new HashMap<>();
        for (JsonElement tag : device("beacon", beacon).getAsJsonArray("tags")) {
            tags.put(tag.getAsJsonObject().get("value").getAsString(), tag.getAsJsonObject().get("tagId").getAsInt());
        }
        return tags;
    }

    @Test
    public void renameAndTagsAreSavedOrTheOldValuesComeBack() {
        Activity main = signInNewAccount();
        JsonArray westTag = new JsonArray();
        westTag.add(json("value", "Entrance West"));
        // The id of the existing "Entrance West" tag is kept so the test can check later that the
        // app reuses that tag and does not make a second one.
        int west = register("beacon", "21", "name", "Crate", "tags", westTag).getAsJsonArray("tags").get(0)
                .getAsJsonObject().get("tagId").getAsInt();
        register("beacon", "22", "name", "Pallet");
        RecyclerView list = openList(main, R.id.beaconsButton);
        // Renamed elsewhere too, so the screen's refresh is seen to have come before editing.
        call("PUT", "/portal/sapis/v1/provisioning/beacons/22", json("name", "Pallet 0"));
        tapRow(list, "Pallet");
        EditText name = main.findViewById(R.id.device_name);
        Host.waitFor(() -> "Pallet 0".equals(name.getText().toString()));
        name.setText("Pallet 1");
        // The Done action on the name field is what starts the save.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(appears(main, main.getString(R.string.device_saved)));
        assertEquals("Pallet 1", device("beacon", "22").get("name").getAsString());

        // "Entrance" is new (the tag search finds only "Entrance West"), "Entrance West" exists.
        ((EditText) main.findViewById(R.id.device_tags)).setText("Entrance, Entrance West, ");
        // The text holds two names and a trailing separator. Waiting for exactly two tags shows
        // that the empty piece after the last comma adds no tag.
        Host.waitFor(() -> tags("22").size() == 2);
        // The existing tag keeps its id, so the app linked the tag the portal already had.
        assertEquals(west, (int) tags("22").get("Entrance West"));
        // The new tag got an id from the portal, which is above zero.
        assertTrue(tags("22").get("Entrance") > 0);
        ((EditText) main.findViewById(R.id.device_tags)).setText("");
        // Clearing the field removes every tag from the device.
        Host.waitFor(() -> tags("22").isEmpty());
        assertTrue(tags("22").isEmpty());

        // Deleted elsewhere: the save fails, the old name comes back with the portal's message.
        JsonArray ids = new JsonArray();
        ids.add("22");
        // The portal's delete call takes a JSON array of device ids.
        call("PUT", "/portal/papis/v1/projects/" + project + "/devices/beacons/_delete", ids);
        name.setText("Ghost");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(appears(main, "Device not found"));
        // After the failed save the field shows "Pallet 1" again, the last name the portal
        // accepted, not "Ghost".
        assertEquals("Pallet 1", name.getText().toString());
    }

    /** A PNG of this size, as a camera or a gallery would hand one over. */
    private static File picture(int width, int height) throws Exception {
        // The file is removed when the JVM exits. Each picture has its own size, so the width of
        // the shown bitmap tells which one the app displays.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        javax.imageio.ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private byte[] selfie(String type, String id) throws Exception {
        java.net.URL url = new java.net.URL(device(type, id).get("selfieUrl").getAsString());
        // The URL must point at this test's portal, so the download below reads the bytes the app
        // uploaded.
        assertTrue(url.toString().startsWith(portal.baseUrl()));
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private static int bitmapWidth(Drawable drawable) {
        // Returns -1 for null and for any drawable that is not a BitmapDrawable, so the waits that
        // use it keep polling until a bitmap is set.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    @Test
    public void photoFromTheCameraOrTheGalleryIsUploadedAndShown() throws Exception {
        Activity main = signInNewAccount();
        register("blufi", "7000000001", "name", "Gate");
        // The permissions are granted up front, so the camera button goes straight to its chooser.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapDevice(main, R.id.blufiButton, "Gate");

        File photo = picture(37, 23);
        click(main, R.id.camera_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.settle();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app names the output URI. The PNG is registered under that URI so the app reads it
        // back as the photo it took.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(main.getContentResolver()).registerInputStream(output, new FileInputStream(photo));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertTrue(appears(main, main.getString(R.string.selfie_upload_success)));

        ProgressBar progress = main.findViewById(R.id.progress);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(progress.isIndeterminate()); // it went past 99 %
        assertArrayEquals(Files.readAllBytes(photo.toPath()), selfie("blufi", "7000000001"));

        // The list, opened again, and the device's screen show the selfie from its URL.
        main.onBackPressed();
        // The first back press returns to the list and the second to the overview, so the list
        // below is loaded fresh from the portal.
        main.onBackPressed();
        Host.settle();
        RecyclerView list = openList(main, R.id.blufiButton);
        ImageView row = list.getChildAt(0).findViewById(R.id.provisioned_device_image);
        // Compares the drawable's simple class name, which changes once the row image has been
        // loaded from the selfie URL.
        Host.waitFor(() -> row.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals("PicassoDrawable", row.getDrawable().getClass().getSimpleName());
        tapRow(list, "Gate");
        ImageView header = ((MainActivity) main).getParallaxImageView();
        // A width of 37 is the camera picture's, so the header shows the uploaded photo.
        Host.waitFor(() -> bitmapWidth(header.getDrawable()) == 37);
        assertEquals(37, bitmapWidth(header.getDrawable()));

        // A picture from the gallery replaces it under the same URL.
        File picked = picture(41, 29);
        click(main, R.id.camera_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.settle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        String before = device("blufi", "7000000001").get("selfieUrl").getAsString();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The download is retried until it returns the gallery file's bytes. Any exception while
        // fetching counts as not yet.
        Host.waitFor(() -> {
            try {
                return java.util.Arrays.equals(Files.readAllBytes(picked.toPath()), selfie("blufi", "7000000001"));
            } catch (Exception e) {
                return false;
            }
        });
        assertArrayEquals(Files.readAllBytes(picked.toPath()), selfie("blufi", "7000000001"));
        // The URL stays the same, so the row and the header reach the new picture through the same
        // address.
        assertEquals(before, device("blufi", "7000000001").get("selfieUrl").getAsString());
        assertEquals(41, bitmapWidth(header.getDrawable()));
    }

    @Test
    public void deleteAsksThenClosesAndTheListReloadsWithoutIt() {
        Activity main = signInNewAccount();
        register("blufi", "7000000001", "name", "Gate A");
        register("blufi", "7000000002", "name", "Gate B");
        tapDevice(main, R.id.blufiButton, "Gate A");

        click(main, R.id.delete_device_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The positive button confirms the delete. Without it the device stays on the portal.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(appears(main, main.getString(R.string.success_delete)));
        // Waits until the screen is back on the list and the list no longer shows the deleted
        // device but still shows the other one.
        Host.waitFor(() -> shown(main) instanceof ProvisionedDevicesFragment && !shows(main, "Gate A") && shows(main, "Gate B"));
        assertFalse(shows(main, "Gate A"));
        // With one device left, the count holds only its row and no loading row.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.provisioned_device_list)).getAdapter().getItemCount());
        // The portal answers a deleted device with an error object whose code is 404.
        assertEquals(404, device("blufi", "7000000001").get("code").getAsInt());
    }
}
