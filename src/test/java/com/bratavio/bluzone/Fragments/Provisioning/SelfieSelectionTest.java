/*
 * Tests the selfie step of provisioning: reachSelfie signs in, adds the Retail template and the
 * Hall location, picks "Dock beacon" and returns the properties held by SelfieSelectionFragment.
 * The first test takes a camera photo after a permission grant. It checks that the photo is
 * displayed and that its Uri reaches the provisioning form. The second test delivers the grant to
 * the activity that replaced the one that asked, and checks that no camera is started. The third
 * test picks a gallery image and leaves the screen before the image is decoded on AsyncTask's
 * serial executor, swapping the default uncaught-exception handler to catch any crash.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bratavio.bluzone.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import standin.Host;

public class SelfieSelectionTest extends ProvisioningRun {

    @Test
    public void photoTakenIsShownAndCarriedToProvisioning() throws Exception {
        ProvisioningProperties properties = reachSelfie();
        // In the dialog that the selfie button opens, item 0 leads to the camera; the third test
        // uses item 1, which leads to a pick intent.
        click(main, R.id.selfie_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        // The camera needs permission first; the person allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The permissions are granted on the shadow application before the callback, so any
        // permission check made inside the callback sees them as granted.
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera writes the photo where it was asked to.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Registers the JPEG from photo() under the Uri the capture intent asked for, so reading
        // that Uri through the content resolver yields real image bytes.
        shadowOf(main.getContentResolver()).registerInputStream(output, new FileInputStream(photo()));
        // The result carries no data intent, so the photo can only be found through the
        // EXTRA_OUTPUT Uri set before capture.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Host.waitFor(() -> properties.getSelfieUri() != null
                && ((ImageView) main.findViewById(R.id.selfie_image)).getDrawable() != null);
        assertNotNull(((ImageView) main.findViewById(R.id.selfie_image)).getDrawable());

        click(main, R.id.selfie_continue);
        // The form reached after continuing must hold the same selfie Uri as the selfie screen.
        assertEquals(properties.getSelfieUri(), waitForProperties(ProvisioningFragment.class).getSelfieUri());
    }

    @Test
    public void cameraGrantReachingTheRecreatedActivityTakesNoPhoto() {
        reachSelfie();
        click(main, R.id.selfie_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The device turns while the permission dialog shows; the grant reaches the new activity.
        main.recreate();
        Host.settle();
        // After recreate, main is the old instance; the shadow's controller field gives the
        // activity that replaced it, which is the one that receives the grant.
        Activity again = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).get();
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started;
        // Drains every started-for-result intent; none may be an image capture, and the test also
        // passes if nothing was started.
        while ((started = shadowOf(again).getNextStartedActivityForResult()) != null) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
    }

    @Test
    public void leavingWhileThePickedImageDecodesIsNoCrash() throws Exception {
        ProvisioningProperties properties = reachSelfie();
        // A thread-safe list is used because the handler may record an exception from a background
        // thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions are recorded instead of ending the run, and the earlier handler is
        // put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // AsyncTask.execute runs one task at a time: the decode waits behind this one.
        CountDownLatch left = new CountDownLatch(1), decoded = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        try {
            click(main, R.id.selfie_button);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            // The pick result returns a file Uri of the test JPEG as its data.
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
            // Because the blocking task is still running, the decode can only be queued at this
            // point and has not run yet.
            Host.waitFor(() -> properties.getSelfieUri() != null);
            // The screen is left while the decode is still waiting.
            main.onBackPressed();
            Host.settle();
            // Releasing the blocker lets the queued decode run after its screen is gone.
            left.countDown();
            // This task queues behind the decode on the same serial executor, so its countdown
            // reaching zero means the decode has finished.
            AsyncTask.execute(decoded::countDown);
            Host.waitFor(() -> decoded.getCount() == 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means no thread crashed during or after the decode.
        assertEquals(Collections.emptyList(), crashes);
    }

    private ProvisioningProperties reachSelfie() {
        signInWithBeacons();
        portal.addBeaconTemplate(project, "Retail", new JsonObject());
        addLocation("Hall", 47.5, -122.25);
        pickDevice(1, "Dock beacon");
        tapItem(templates(), 0);
        placeAt("Hall");
        return waitForProperties(SelfieSelectionFragment.class);
    }
}
