/*
 * Runs public SDK cloud calls as a signed-in user against the portal that AppRun provides, and
 * reads back what they return. Before each test, signIn creates an account, points BluzoneClient
 * at the portal and signs in, because project() and most calls go through the current user's
 * current project. Each call hands its result to a Got, whose await blocks through Host.waitFor
 * until the callback has run. The provisioning tests instead start their own HttpServer that
 * scripts the transaction answers, then run a Provisioner against a scanned device. stopServer
 * shuts that server down after each test.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import com.bratavio.bluzone.AppRun;
import com.bratavio.sdk.beacons.ConfigurableBeaconTest;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.callbacks.ProvisioningCallback;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.bratavio.sdk.cloud.domain.CoolerUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Beacons;
import standin.Host;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.COMBINED_SERVICE_UUID;
import static com.bratavio.sdk.service.BratavioServiceUUIDs.UART_CHARACTERISTIC_UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's public cloud calls that no screen makes, each run against the portal replacement by a
 * signed-in user.
 */
public class CloudCallsTest extends AppRun {
    /**
     * Decimal device identifiers, one beacon and one blufi; readings are stored as the beacon seen
     * by the blufi.
     */
    private static final String BEACON = "6557430408519614465", BLUFI = "6557993358473003011";
    /**
     * The project id that addAccount returns, used to seed portal data and to compare project ids.
     */
    private long mProject;
    private HttpServer mServer;
    /**
     * The handler thread appends each setup request body while the test thread reads them, hence
     * the copy-on-write list.
     */
    private final List<String> mSetups = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** What a callback was handed. */
    static class Got<T> {
        /**
         * done is set last in set and read by await on another thread, so it is volatile.
         */
        volatile boolean done;
        T value;
        Error error;

        /**
         * Takes value and error in the order the callbacks pass them, so got::set serves as the
         * callback itself.
         */
        void set(T value, Error error) {
            this.value = value;
            this.error = error;
            done = true;
        }

        Got<T> await() {
            // Host.waitFor returns either on done or on giving up, and the assert turns the second
            // case into a failure.
            Host.waitFor(() -> done);
            assertTrue("no answer", done);
            return this;
        }
    }

    @Before
    public void signIn() {
        // Signing in must succeed before any test runs, since project() reads the current user's
        // current project.
        mProject = portal.addAccount("ann", "ann@example.com", "secret");
        BluzoneClient.getInstance().overrideBaseUrl(portal.baseUrl());
        Got<User> user = new Got<>();
        User.SignIn("ann", "secret", mContext, user::set);
        assertNotNull(user.await().value);
    }

    /** The beacon as the project's list has it. */
    private Beacon beacon() {
        Got<List<Beacon>> beacons = new Got<>();
        project().getBeacons(beacons::set);
        // Takes the first beacon in the project's list, so callers add a beacon device to the
        // portal first.
        return beacons.await().value.get(0);
    }

    private static Project project() {
        return User.getCurrentUser().getCurrentProject();
    }

    private void reading(long time, Object... metrics) {
        Map<String, Double> m = new HashMap<>();
        // Arguments alternate metric name and number, so an odd count runs past the array. Numbers
        // are widened to double for the portal.
        for (int i = 0; i < metrics.length; i += 2) m.put((String) metrics[i], ((Number) metrics[i + 1]).doubleValue());
        portal.addReading(mProject, BEACON, BLUFI, time, m);
    }

    @Test
    public void historyAggregatePerMetricAndRaw() {
        // t is an exact multiple of 3 600 000 ms, so the hourly buckets start at t itself.
        long t = 1709287200000L; // 2024-03-01T10:00:00Z
        // Readings at t, t + 10 min and t + 70 min fall into the first two hours of the two-hour
        // window.
        reading(t, "TEMP", 20, "RSSI", -60);
        reading(t + 600_000, "TEMP", 22);
        reading(t + 4_200_000, "TEMP", 30);
        Date start = new Date(t), end = new Date(t + 7_200_000);

        Got<List<HistoryController.AggregateValue>> aggregate = new Got<>();
        HistoryController.beaconHistory(BEACON, start, end, HistoryController.HistoryInterval.HOUR, aggregate::set);
        List<HistoryController.AggregateValue> buckets = aggregate.await().value;
        assertEquals(3, buckets.size()); // includeZeros: the empty third hour too
        assertEquals(t, buckets.get(0).getKey());
        // The first hour has TEMP 20 and 22, giving count 2, average 21 and peak 22. RSSI was read
        // once, so its sum is -60.
        assertEquals(2, buckets.get(0).getTempCount(), 0);
        assertEquals(21, buckets.get(0).getTempAvg(), 0);
        assertEquals(22, buckets.get(0).getTempPeak(), 0);
        assertEquals(-60, buckets.get(0).getRssiSum(), 0);
        assertEquals(30, buckets.get(1).getTempAvg(), 0);
        assertEquals(0, buckets.get(2).getTempCount(), 0);

        // Per metric, the empty hour is left out and only two values come back; the first sums 20
        // + 22 = 42, with minimum 20.
        Got<List<HistoryController.MetricValue>> metric = new Got<>();
        HistoryController.beaconHistory(BEACON, HistoryController.HistoricalMetric.TEMP, start, end,
                HistoryController.HistoryInterval.HOUR, metric::set);
        List<HistoryController.MetricValue> values = metric.await().value;
        assertEquals(2, values.size());
        assertEquals(HistoryController.HistoricalMetric.TEMP, values.get(0).getMetric());
        assertEquals(42, values.get(0).getSum(), 0);
        assertEquals(20, values.get(0).getMin(), 0);
        assertEquals(t + 3_600_000, values.get(1).getKey());

        Got<List<HistoryController.RawValue>> raw = new Got<>();
        // Starting 1 ms after t drops the reading at t, leaving the readings at t + 600 000 and t
        // + 4 200 000.
        HistoryController.rawHighSpeedBeaconHistory(BEACON, new Date(t + 1), end, raw::set);
        assertEquals(2, raw.await().value.size());
        assertEquals(t + 600_000, raw.value.get(0).getSourceTime());
        assertEquals(BLUFI, raw.value.get(0).getBlufiId());
    }

    @Test
    public void deviceJobsAndTheirLogs() {
        Got<Boolean> bulk = new Got<>();
        // Bulk-provisions the one beacon into the project, which makes the portal create a job for
        // it.
        new BulkProvisioner(new ArrayList<>(Arrays.asList(BEACON)), null, null, "beacon", "Dock", mProject, false)
                .provision(mContext, bulk::set);
        assertTrue(bulk.await().value);

        Got<List<DeviceJob>> jobs = new Got<>();
        // The job made by the bulk provisioning is listed for the beacon and is still pending.
        DeviceJob.jobsForBeacon(BEACON, jobs::set);
        DeviceJob job = jobs.await().value.get(0);
        assertEquals(1, jobs.value.size());
        assertEquals("pending", job.getState());
        assertTrue(job.isBulkProvisioning());
        assertEquals(BEACON, job.getBeaconId());

        Got<List<DeviceJob.JobLog>> logs = new Got<>();
        // The job carries one log, tied to it by id and dated.
        job.logs(logs::set);
        assertEquals(1, logs.await().value.size());
        assertEquals(job.getDeviceJobId(), logs.value.get(0).getDeviceJobId());
        assertNotNull(logs.value.get(0).getDateCreated());

        Got<List<DeviceJob.JobLog>> none = new Got<>();
        // An unknown job id is answered with 404, yet the value is an empty list rather than null.
        DeviceJob.JobLog.jobLogsForBeacon(BEACON, "job0", none::set);
        assertEquals(404, none.await().error.getCode());
        assertTrue(none.value.isEmpty());

        // An identifier that is no decimal number fails before any request, and is reported.
        Got<Boolean> refused = new Got<>();
        new BulkProvisioner(new ArrayList<>(Arrays.asList("5B01")), null, null, "beacon", "Dock", mProject, false)
                .provision(mContext, refused::set);
        // The non-decimal id ends in false, with an error message.
        assertFalse(refused.await().value);
        assertNotNull(refused.error.getMessage());
    }

    @Test
    public void scanDataAndMetadataRoundTrip() {
        portal.addDevice("beacon", mProject, BEACON, "Dock beacon", "active");
        Beacon beacon = beacon();
        portal.addDevice("blufi", mProject, BLUFI, "Lab blufi", "active");
        reading(1000, "RSSI", -70);
        // The later reading wins for this blufi: RSSI -61 instead of -70, and timestamp 2000.
        reading(2000, "RSSI", -61, "TEMP", 21.5, "BATTERY", 90);

        Got<HashMap<String, ScanData>> scan = new Got<>();
        beacon.getScanData(scan::set);
        // Scan data is keyed by the id of the blufi that saw the beacon.
        ScanData data = scan.await().value.get(BLUFI);
        assertEquals(Integer.valueOf(-61), data.getRssi());
        assertEquals(21.5, data.getTemp(), 0);
        assertEquals(2000, data.getTimestamp().getTime());

        // Metadata written as JSON must come back equal.
        JsonObject meta = new JsonParser().parse("{\"sync\":[{\"date\":5,\"duration\":2}]}").getAsJsonObject();
        Got<JsonObject> written = new Got<>(), read = new Got<>();
        beacon.updateMetadata(meta, written::set);
        assertNull(written.await().error);
        beacon.getMetadata(read::set);
        assertEquals(meta, read.await().value);

        // A device the portal doesn't know, identified only by project and id, gets 404 for its
        // metadata.
        Device unknown = new Device();
        unknown.setProjectId(mProject);
        unknown.setDeviceId("42");
        Got<JsonObject> missing = new Got<>();
        unknown.getMetadata(missing::set);
        assertEquals(404, missing.await().error.getCode());
    }

    @Test
    public void createLocationThenListAndOverlay() {
        Location location = new Location();
        location.setName("Loading dock");
        location.setCntrLatitude(52.5);
        location.setCntrLongitude(13.4);
        Got<Location> created = new Got<>();
        project().createLocation(location, created::set);
        // The portal assigns a positive id and the current project.
        assertTrue(created.await().value.getLocationId() > 0);
        assertEquals(mProject, created.value.getProjectId());

        Got<Bitmap> none = new Got<>();
        // No overlay has been uploaded yet, so the fetch gets 404.
        created.value.getOverlayImage(none::set);
        assertEquals(404, none.await().error.getCode());

        // An 8 x 6 PNG becomes the overlay, and fetching it decodes back to a Bitmap of that size.
        portal.setOverlay(mProject, created.value.getLocationId(), png(8, 6), "image/png");
        Got<List<Location>> locations = new Got<>();
        project().getLocations(locations::set);
        assertEquals(1, locations.await().value.size());
        assertEquals("Loading dock", locations.value.get(0).getName());
        assertEquals(13.4, locations.value.get(0).getCntrLongitude(), 0);
        Got<Bitmap> overlay = new Got<>();
        locations.value.get(0).getOverlayImage(overlay::set);
        assertEquals(8, overlay.await().value.getWidth());
        assertEquals(6, overlay.value.getHeight());

        Got<Location> unnamed = new Got<>();
        // A location without a name is refused with 400.
        project().createLocation(new Location(), unnamed::set);
        assertEquals(400, unnamed.await().error.getCode());
    }

    @Test
    public void templatesListedAndDeleted() {
        JsonObject config = new JsonObject();
        config.addProperty("datalog", true);
        // The beacon template is seeded directly in the portal, while the blufi template goes
        // through the SDK.
        portal.addBeaconTemplate(mProject, "Datalog", config);
        BlufiTemplate wifi = new BlufiTemplate();
        wifi.setName("Lab wifi");
        wifi.setSSID("lab");
        wifi.setPassphrase("secret12");
        wifi.setSecurityType(Template.BLUFI_TEMPLATE_SECURITY_WPA2);
        Got<Template> blufi = new Got<>();
        project().createBlufiTemplate(wifi, blufi::set);
        assertNotNull(blufi.await().value);

        Got<List<? extends Template>> templates = new Got<>();
        project().getTemplates(templates::set);
        // getTemplates lists only the beacon template, not the blufi template just created.
        Template beaconTemplate = templates.await().value.get(0);
        assertEquals(1, templates.value.size());
        assertEquals("Datalog", beaconTemplate.getName());
        assertEquals("beacon", beaconTemplate.getConfigType());

        // Each template deletes once; a second delete of the same template is answered with 404.
        for (Template template : new Template[]{beaconTemplate, blufi.value}) {
            Got<Boolean> deleted = new Got<>(), again = new Got<>();
            template.delete(deleted::set);
            assertTrue(deleted.await().value);
            template.delete(again::set);
            assertEquals(404, again.await().error.getCode());
        }
        Got<List<? extends Template>> left = new Got<>();
        // After deletion, no blufi template is left.
        Template.getBlufiTemplates(left::set);
        assertTrue(left.await().value.isEmpty());
    }

    @Test
    public void createTagThenSearch() {
        Got<Boolean> created = new Got<>();
        Tag.CreateTag("Thermometer", created::set);
        assertTrue(created.await().value);

        Got<List<Tag>> found = new Got<>(), none = new Got<>();
        // The lowercase term finds Thermometer, so matching ignores case, and the tag belongs to
        // the current project.
        Tag.TagsContainingString("therm", found::set);
        assertEquals(1, found.await().value.size());
        assertEquals("Thermometer", found.value.get(0).getValue());
        assertEquals(mProject, found.value.get(0).getProjectId());
        Tag.TagsContainingString("door", none::set);
        assertTrue(none.await().value.isEmpty());

        Got<Boolean> blank = new Got<>();
        // A blank name is refused with false.
        Tag.CreateTag(" ", blank::set);
        assertFalse(blank.await().value);

        // A tag typed in, before the portal gives it an id, goes in a set too.
        Tag typed = new Tag();
        typed.setValue("Freezer");
        assertTrue(new HashSet<>(Arrays.asList(typed, found.value.get(0))).contains(typed));
    }

    @Test
    public void pagingBuiltWithAFilterSendsIt() {
        portal.addDevice("beacon", mProject, BEACON, "Dock beacon", "active");
        portal.addDevice("beacon", mProject, "6557430408519614466", "Door beacon", "active");
        Got<List<? extends Device>> page = new Got<>();
        // A filter built for the value door reaches the server, which returns only Door beacon of
        // the two. The paged callback also gets a total, which is unused here.
        project().getBeacons(new Paging(Paging.Page.pageZero(), Paging.ServerFilters.defaultBeaconFiltersForValue("door")),
                (devices, total, error) -> page.set(devices, error));
        assertEquals(1, page.await().value.size());
        assertEquals("Door beacon", page.value.get(0).getName());
    }

    @Test
    public void discoveryReadsShortUuidsAtTheirOffset() {
        ProvisioningCommand command = new ProvisioningCommand();
        // The asserts show the 16-bit value 0x180F taken from bytes 3 and 4 and the 32-bit value
        // 0x12342A19 taken from bytes 5 to 8. Each value is placed into the Bluetooth base UUID.
        command.setData(new byte[]{0, 0, 0x10, 0x18, 0x0F, 0x12, 0x34, 0x2A, 0x19});
        ProvisioningCommand.Range range = new ProvisioningCommand.Range(3, 0);
        assertEquals(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), command.uuidWithType((byte) 0, range));
        assertEquals(UUID.fromString("12342A19-0000-1000-8000-00805F9B34FB"), command.uuidWithType((byte) 1, range));
    }

    @Test
    public void selfieUploadedAsJsonAndDownloaded() {
        portal.addDevice("beacon", mProject, BEACON, "Dock beacon", "active");
        Beacon beacon = beacon();
        Got<Bitmap> none = new Got<>();
        // No selfie exists yet, so the download gets 404; uploading null fails locally with -404
        // rather than an HTTP code.
        beacon.downloadSelfie(none::set);
        assertEquals(404, none.await().error.getCode());
        Got<Boolean> nothing = new Got<>();
        beacon.uploadSelfie(null, nothing::set);
        assertEquals(-404, nothing.await().error.getCode());

        Got<Boolean> uploaded = new Got<>();
        // The 8 x 6 bitmap is uploaded, and a fresh fetch of the beacon then carries the selfie
        // link.
        beacon.uploadSelfie(bitmap(8, 6), uploaded::set);
        assertTrue(uploaded.await().value);

        Beacon fetched = beacon();
        assertNotNull(fetched.getSelfieUrl());
        Got<Bitmap> downloaded = new Got<>();
        fetched.downloadSelfie(downloaded::set);
        assertEquals(8, downloaded.await().value.getWidth());
        assertEquals(6, downloaded.value.getHeight());
        // downloadSelfie also leaves the bitmap on the device, where getSelfieBitmap returns it.
        assertEquals(downloaded.value, fetched.getSelfieBitmap());

        // A device whose link is in the selfie map alone.
        ReflectionHelpers.setField(fetched, "selfieUrl", null);
        Got<Bitmap> fromMap = new Got<>();
        fetched.downloadSelfie(fromMap::set);
        assertEquals(8, fromMap.await().value.getWidth());
    }

    @Test
    public void authenticateWithApiToken() throws Exception {
        // The token is taken before signing out, through the portal's own sign-in.
        String token = apiToken("ann", "secret");
        User.getCurrentUser().signOut();

        Got<User> user = new Got<>();
        User.AuthenticateWithAPIToken(token, mContext, user::set);
        // Signing in with the token restores the user and its current project.
        assertEquals("ann", user.await().value.getUsername());
        assertEquals(mProject, User.getCurrentUser().getCurrentProject().getProjectId());
        User.getCurrentUser().signOut();

        Got<User> refused = new Got<>();
        User.AuthenticateWithAPIToken("not-a-token", mContext, refused::set);
        // An unknown token is answered with 401.
        assertEquals(401, refused.await().error.getCode());
    }

    @Test
    public void coolerUserReusedWhenTokenMatches() {
        // Saves a cooler user whose token is rcm-1.
        new Gson().fromJson("{\"token\":\"rcm-1\",\"email\":\"cooler@example.com\"}", CoolerUser.class).save();

        Got<CoolerUser> reused = new Got<>();
        // The same token returns the saved user's email.
        User.registerCoolerUser(mContext, "rcm-1", reused::set);
        assertEquals("cooler@example.com", reused.await().value.getEmail());

        // Any other token goes to the registration service, which nothing here serves.
        Got<CoolerUser> failed = new Got<>();
        User.registerCoolerUser(mContext, "rcm-2", failed::set);
        assertEquals(BluzoneCallback.NETWORK_ERROR_CODE, failed.await().error.getCode());
        // The failed registration leaves the saved user as the only one.
        assertEquals(1, CoolerUser.count(CoolerUser.class));
    }

    /** What a provisioning session reported at its end. */
    static class Session implements ProvisioningCallback {
        /**
         * Set from the provisioning callbacks and polled by Host.waitFor, hence volatile.
         */
        volatile Error error;
        volatile boolean success;

        public void onSuccess(Device device) { success = true; }
        public void onError(Error error) { this.error = error; }
        public void onStatusChange(String status) { }
        public void onDescriptionChange(String description) { }
    }

    /**
     * Provisions the stand-in blufi against a transaction that the portal replacement doesn't
     * run: the provision call answers with status, each setup poll with the next of polls (then
     * fails), and every other call with {}.
     */
    private Session provision(String status, String... polls) throws IOException {
        // Counts the setup polls, so each poll answers with the next scripted reply.
        AtomicInteger poll = new AtomicInteger();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body = "{}";
            // Each setup request body is kept in mSetups, in arrival order, for the tests to
            // inspect.
            if (path.endsWith("/setup")) mSetups.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Setup polls take the next index, and other paths get -1 so the 500 branch never
            // reaches them. The transactions path answers with transaction t1 in the given status,
            // and a setup poll past the end of polls gets 500.
            int code = 200, i = path.endsWith("/setup") ? poll.getAndIncrement() : -1;
            if (path.endsWith("/transactions")) body = "{\"transactionId\":\"t1\",\"status\":\"" + status + "\"}";
            else if (i >= polls.length) code = 500;
            else if (i >= 0) body = polls[i];
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        // Takes the third device that Beacons.installHost() sets up and scans for it by address to
        // get the SBeacon to provision.
        Beacons.Beacon blufi = Beacons.installHost().all.get(2);
        SBeacon device = ConfigurableBeaconTest.scan(mContext, blufi.device.getAddress());
        // The base URL switches to the scripted server only after scanning, right before
        // provisioning starts.
        BluzoneClient.getInstance().overrideBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort());
        Session session = new Session();
        new Provisioner(device, 1, mContext).startProvisioning(session);
        // Waits for either end of the session.
        Host.waitFor(() -> session.error != null || session.success);
        return session;
    }

    @After
    public void stopServer() {
        // mServer is null when a test made no provision call; this method is also called between
        // two sessions within one test.
        if (mServer != null) mServer.stop(0);
    }

    @Test
    public void provisioningEndsOnAnUnexpectedAnswer() throws IOException {
        // A transaction that does not start connecting fails at once.
        Session refused = provision("busy");
        // busy instead of connect ends the session with -500, and the latest wake lock is no
        // longer held.
        assertEquals(-500, refused.error.getCode());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The second session starts its own server, so this one is stopped first.
        stopServer();

        // Thirteen empty polls, then the portal fails: the session stops responding.
        String empty = "{\"status\":\"state_stage\",\"commands\":[]}";
        String[] polls = new String[13];
        Arrays.fill(polls, empty);
        Session silent = provision("connect", polls);
        Host.waitFor(() -> silent.error != null); // the polls' waits add up to 9.1 s
        // When the polls run out, the server answers 500 and the session ends with -101.
        assertEquals(-101, silent.error.getCode());
    }

    /** A stage status after the last responses were sent is polled on until the transaction is done. */
    @Test
    public void provisioningFinishedPollsOnUntilDone() throws IOException {
        // A write without response with too short data is answered at once with a Parameter status.
        String command = java.util.Base64.getEncoder().encodeToString(new byte[]{6, 0, 1, 0, 0x30, 0x04, 1, 2});
        // Read with the layout record uses, the bytes are length 6, index 1, command 0x30, service
        // 0x04 and data {1, 2}. The stage poll and then the state_done poll that follow bring
        // success.
        Session session = provision("connect", "{\"status\":\"\",\"commands\":[\"" + command + "\"]}",
                "{\"status\":\"state_stage\",\"commands\":[]}", "{\"status\":\"state_done\",\"commands\":[]}");
        assertTrue(session.success);
    }

    /** A command record as the portal sends it, quoted for a JSON list. */
    private static String record(int index, int command, int service, byte... data) {
        // The length is little-endian and counts the 2 index bytes, command, service and data, so
        // it is 4 + data.length. The whole record is 2 bytes longer and is sent as Base64 inside
        // quotes.
        ByteBuffer b = ByteBuffer.allocate(6 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (4 + data.length)).putShort((short) index).put((byte) command).put((byte) service).put(data);
        return "\"" + java.util.Base64.getEncoder().encodeToString(b.array()) + "\"";
    }

    /** A read of the UART, then a write without response that ends the batch: the read's response is sent. */
    @Test
    public void aWriteWithoutResponseEndingTheBatchSendsTheResponses() throws IOException {
        // Three leading bytes, then the service UUID and the UART characteristic UUID, each as 16
        // big-endian bytes: 35 in all.
        ByteBuffer discover = ByteBuffer.allocate(35).put(new byte[]{0, 0, 0x22})
                .putLong(COMBINED_SERVICE_UUID.getMostSignificantBits()).putLong(COMBINED_SERVICE_UUID.getLeastSignificantBits())
                .putLong(UART_CHARACTERISTIC_UUID.getMostSignificantBits()).putLong(UART_CHARACTERISTIC_UUID.getLeastSignificantBits());
        // Four scripted polls; the fourth returns state_done with no commands and ends the session
        // before any 500.
        Session session = provision("connect",
                "{\"status\":\"state_disconnected\",\"commands\":[" + record(1, 0x20, 0x01) + "]}",
                "{\"status\":\"state_connected\",\"commands\":[" + record(2, 0x30, 0x05, discover.array()) + "]}",
                "{\"status\":\"state_done\",\"commands\":[" + record(3, 0x30, 0x01, new byte[]{0, 0, 1, 0}) + ","
                        + record(4, 0x30, 0x04, new byte[]{0, 0, 1, 0, 'x'}) + "]}",
                "{\"status\":\"state_done\",\"commands\":[]}");
        assertTrue(session.success);
        // One setup request per scripted poll; the last carries the single response left from the
        // final batch.
        assertEquals(4, mSetups.size());
        assertEquals(1, new JsonParser().parse(mSetups.get(3)).getAsJsonObject().getAsJsonArray("commandResponses").size());
    }

    private static Bitmap bitmap(int width, int height) {
        // A solid opaque colour, so the image encodes and decodes at the same size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        return bitmap;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the bitmap to PNG at quality 100 to serve as overlay bytes.
        bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A session token from the portal's own sign-in, as a user would copy it for an API client. */
    private String apiToken(String username, String password) throws Exception {
        // Posts the credentials to the portal's sign-in path and returns the authToken field from
        // its JSON. The body is built by concatenation, so the name and password must not contain
        // quotes.
        HttpURLConnection c = (HttpURLConnection) new URL(portal.baseUrl() + "/portal/auth/slogin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("authToken").getAsString();
        }
    }
}
