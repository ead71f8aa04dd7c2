/*
 * Checks RemoteConditionMonitor end to end: before each test a host with beacons is installed, an
 * account and project are created on portal, BluzoneClient is pointed at portal.baseUrl(), and the
 * first beacon is found by scanning its address. The helper monitor runs one read with a given
 * password and blocks until onComplete, while Run records every progress state, the highest
 * percent and the error. The tests then check what the read left behind: RCMQueue rows, uploads on
 * portal, the sync entries in the device metadata, the wake lock and the exported JSON file. Later
 * syncCache calls retry rows that are still queued.
 */
package com.bratavio.sdk.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.bratavio.bluzone.AppRun;
import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.ConfigurableBeacon;
import com.bratavio.sdk.beacons.ConfigurableBeaconTest;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.callbacks.RemoteConditionMonitoringCallback;
import com.bratavio.sdk.cloud.domain.CoolerUser;
import com.bratavio.sdk.cloud.domain.RCMQueue;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.Beacons;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Remote condition monitoring of a stand-in beacon, uploaded to the portal replacement. */
public class RemoteConditionMonitorTest extends AppRun {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * First beacon of the installed host; its device address finds mBeacon in the scan and its
     * password unlocks the log.
     */
    private Beacons.Beacon mStandIn;
    private SBeacon mBeacon;
    /**
     * Project id returned by portal.addAccount, used both by the monitor and by the metadata
     * lookup.
     */
    private long mProject;

    /** What a monitor reported. */
    private static class Run implements RemoteConditionMonitoringCallback {
        /**
         * Every progress state in the order reported, duplicates included, so a test can check
         * that a given state occurred.
         */
        final List<Integer> states = new ArrayList<>();
        /**
         * Keeps the highest percent seen, so a final 1.0 is not overwritten by a lower value
         * reported later.
         */
        double progress;
        /**
         * volatile so that a write made on another thread is seen by the polling in Host.waitFor.
         */
        volatile boolean done;
        Error error;

        public void onComplete(Error error) {
            // The error is written before the volatile done flag, so a reader that sees done true
            // also sees this error.
            this.error = error;
            done = true;
        }

        public void onProgress(int state, double percent) {
            states.add(state);
            progress = Math.max(progress, percent);
        }
    }

    @Before
    public void beaconInRange() {
        // Runs before every test in this order: install the host, create the account, redirect
        // BluzoneClient to the portal, then scan for the beacon by its address.
        mStandIn = Beacons.installHost().all.get(0);
        mProject = portal.addAccount("ann", "ann@example.com", "secret");
        BluzoneClient.getInstance().overrideBaseUrl(portal.baseUrl());
        mBeacon = ConfigurableBeaconTest.scan(mContext, mStandIn.device.getAddress());
    }

    private String id() {
        return mBeacon.getIdentifier().toString();
    }

    private void signIn() {
        CloudCallsTest.Got<User> user = new CloudCallsTest.Got<>();
        // await blocks until the callback sets a value; a null user fails the test here rather
        // than later during an upload.
        User.SignIn("ann", "secret", mContext, user::set);
        assertNotNull(user.await().value);
    }

    private Run monitor(String password) {
        // A new monitor on each call, so a password set for one run is not carried into the next.
        RemoteConditionMonitor rcm = new RemoteConditionMonitor(mBeacon, mProject);
        rcm.setPassword(password);
        Run run = new Run();
        rcm.startConditionMonitoring(mContext, run);
        // Blocks until onComplete sets done; a run that never completes, such as a cancelled one,
        // cannot use this helper.
        Host.waitFor(() -> run.done);
        return run;
    }

    private JsonObject metadata() {
        // Fully qualified to keep it apart from Beacons.Beacon; only the project id and the device
        // id are set before the metadata request.
        com.bratavio.sdk.cloud.domain.Beacon device = new com.bratavio.sdk.cloud.domain.Beacon();
        device.setProjectId(mProject);
        device.setDeviceId(id());
        CloudCallsTest.Got<JsonObject> meta = new CloudCallsTest.Got<>();
        device.getMetadata(meta::set);
        return meta.await().value;
    }

    @Test
    public void readsTheLogWithThePasswordUploadsItAndRecordsTheSync() throws Exception {
        signIn();
        // Registers the device on the portal first; without it a sync gets 404, as the next test
        // shows.
        portal.addDevice("beacon", mProject, id(), "Dock beacon", "active");

        // Without a password the run ends with error code 60015 and uploads nothing, since the
        // portal later holds exactly one upload.
        assertEquals(60015, monitor(null).error.getCode());

        Run run = monitor(mStandIn.password);
        assertNull(run.error);
        // Both state 1 and state 5 must appear in the reported sequence, and progress must reach
        // exactly 1.0.
        assertTrue(run.states.contains(1) && run.states.contains(5));
        assertEquals(1.0, run.progress, 0);
        // Waits for the queue to empty before counting uploads, so the assertions don't race an
        // upload still running after onComplete.
        Host.waitFor(() -> RCMQueue.count(RCMQueue.class) == 0);
        assertEquals(1, portal.rcmUploads().size());
        // The single upload carries the 2 packets that were read and, under sid64, the beacon
        // identifier as a string.
        assertEquals(2, portal.rcmUploads().get(0).get("packets").getAsInt());
        assertEquals(id(), portal.rcmUploads().get(0).get("sid64").getAsString());
        // One upload gives exactly one entry in the device's sync metadata.
        assertEquals(1, metadata().getAsJsonArray("sync").size());
        // The wake lock can still be held just after onComplete, so the test waits for its release
        // before asserting it.
        Host.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The successful run left exactly one stored log file; its name is used to find the
        // export.
        String[] names = RemoteConditionMonitor.getFilesNames(activity);
        assertEquals(1, names.length);
        RemoteConditionMonitor.writeStoredDataAsJSONToDownloads(activity);
        // The export is written to the public Downloads directory as the stored file's name plus
        // ".json".
        File json = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), names[0] + ".json");
        JsonObject exported = new JsonParser().parse(new String(Files.readAllBytes(json.toPath()))).getAsJsonObject();
        assertEquals("FORCED", exported.get("clientId").getAsString());
        assertEquals(2, exported.getAsJsonArray("packets").size());
    }

    @Test
    public void aLogReadSignedOutStaysQueuedUntilSyncCacheUploadsIt() {
        // Signed out, the read still succeeds, and its log stays behind as exactly one RCMQueue
        // row.
        assertNull(monitor(mStandIn.password).error);
        assertEquals(1, RCMQueue.count(RCMQueue.class));

        signIn();
        CloudCallsTest.Got<Integer> unknown = new CloudCallsTest.Got<>();
        // syncCache reports only a code to this callback; obj is ignored.
        RemoteConditionMonitor.syncCache(mContext, (obj, code) -> unknown.set(code, null));
        assertEquals(404, (int) unknown.await().value); // the portal has no such beacon
        // After the failure the row is kept for a later attempt.
        assertEquals(1, RCMQueue.count(RCMQueue.class));

        portal.addDevice("beacon", mProject, id(), "Dock beacon", "active");
        // A saved CoolerUser supplies the email that the sync entry is expected to carry, as
        // checked at the end.
        new Gson().fromJson("{\"token\":\"rcm-1\",\"email\":\"cooler@example.com\"}", CoolerUser.class).save();
        CloudCallsTest.Got<Integer> synced = new CloudCallsTest.Got<>();
        RemoteConditionMonitor.syncCache(mContext, (obj, code) -> synced.set(code, null));
        // Code 0 once the row is uploaded; the queue is empty and the portal holds 2 uploads in
        // total.
        assertEquals(0, (int) synced.await().value);
        assertEquals(0, RCMQueue.count(RCMQueue.class));
        assertEquals(2, portal.rcmUploads().size());
        JsonObject sync = metadata().getAsJsonArray("sync").get(0).getAsJsonObject();
        assertEquals("cooler@example.com", sync.get("email").getAsString());
    }

    /** A sync with a failing row reports once, after every row finished. */
    @Test
    public void aSyncReportsAFailureOnceEveryRowFinished() {
        assertNull(monitor(mStandIn.password).error);
        // The same log queued for a project that the portal doesn't have.
        RCMQueue row = RCMQueue.first(RCMQueue.class);
        // Copies the first row with the project id shifted by 1000, keeping the same sid, client
        // id and file name.
        new RCMQueue(new Date(), row.getSid(), mProject + 1000, row.getClientId(), row.getFileName()).save();
        signIn();
        portal.addDevice("beacon", mProject, id(), "Dock beacon", "active");

        List<Long> queuedAtEnd = new ArrayList<>();
        CloudCallsTest.Got<Integer> synced = new CloudCallsTest.Got<>();
        RemoteConditionMonitor.syncCache(mContext, (obj, code) -> {
            // Counting inside the callback records what is still queued at the moment the report
            // arrives.
            queuedAtEnd.add(RCMQueue.count(RCMQueue.class));
            synced.set(code, null);
        });
        assertEquals(404, (int) synced.await().value);
        // A list holding one entry of 1 shows that the callback ran once, after the good row was
        // gone and only the failing row was left.
        assertEquals(Arrays.asList(1L), queuedAtEnd);
    }

    /** A beacon already connected is read at once, and the wake lock released after. */
    @Test
    public void anAlreadyConnectedBeaconIsReadAndTheWakeLockReleased() {
        boolean[] connected = new boolean[1];
        // Opens the connection with the password before monitoring, so the monitor starts on a
        // beacon that is already connected.
        mBeacon.connect(mContext, mStandIn.password, new ConfigurableBeacon.ConfigurableBeaconListener() {
            public void onConnect(BeaconConfiguration configuration) { connected[0] = true; }
            public void onStateChange(int state) { }
            public void onDisconnect(int error) { }
            public void onFail(int error) { }
            public void onWrite(BeaconConfiguration configuration) { }
        });
        Host.waitFor(() -> connected[0]);

        assertNull(monitor(mStandIn.password).error);
        // Connection state 0 means the beacon is disconnected again; the wake lock is checked only
        // after that.
        Host.waitFor(() -> mBeacon.getConnectionState() == 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Cancelled while it authenticates (as the dialog's cancel does), the run ends quietly. */
    @Test
    public void cancelStopsTheRun() {
        signIn();
        RemoteConditionMonitor rcm = new RemoteConditionMonitor(mBeacon, mProject);
        rcm.setPassword(mStandIn.password);
        // Cancels from inside the callback as soon as state 4 is reported.
        Run run = new Run() {
            @Override
            public void onProgress(int state, double percent) {
                super.onProgress(state, percent);
                if (state == 4) rcm.cancel();
            }
        };
        rcm.startConditionMonitoring(mContext, run);
        // Waits for state 4 and for the disconnection; settle then lets any remaining queued work
        // run before the checks.
        Host.waitFor(() -> run.states.contains(4) && mBeacon.getConnectionState() == 0);
        Host.settle();

        // Progress stays 0 and done stays false: onComplete is never called, and nothing is queued
        // or uploaded.
        assertEquals(0, run.progress, 0);
        assertFalse(run.done);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, RCMQueue.count(RCMQueue.class));
        assertTrue(portal.rcmUploads().isEmpty());
    }
}
