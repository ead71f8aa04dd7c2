/*
 * Stand-in for the cloud portal (not the real service): an HTTP server on 127.0.0.1 that answers the
 * paths of sdk/cloud/BluzoneService and keeps its data in memory - accounts, projects, sessions,
 * devices, locations, tags, templates, violations, selfies, metadata, readings, RCM uploads, device
 * jobs and provisioning transactions (ProvisioningTransaction) - computing every answer from what it
 * was sent. It also serves a stand-in for the OAuth providers' token endpoint (tokenEndpoint()).
 * Sessions: sign-in answers an auth token and sets the BZID cookie; later calls send either one.
 * Errors are {"code": <int>, "message": "<text>"} with the HTTP status. Dates are epoch milliseconds.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PortalServer {
    private static final String P = "/portal/papis/v1", S = "/portal/sapis/v1";
    private static final String[] EDITABLE = {"name", "notes", "latitude", "longitude", "altitude", "locationId", "templateId", "assetTrackable"};
    private static final String[] CONFIG_KEYS = {"iBeacon", "iBeaconUuid", "iBeaconMajor", "iBeaconMinor", "eddystoneUid",
            "eddystoneUidNamespace", "eddystoneUidInstance", "eddystoneUrl", "eddystoneUrlUrl", "datalog"};
    /** HistoricalMetric values and the prefixes of their AggregateValue fields. */
    private static final String[] METRICS = {"TEMP", "temp", "RSSI", "rssi", "LUMS", "lums", "BATTERY", "battery",
            "MAG_STATE", "magState", "X_ACCEL", "xaccel", "Y_ACCEL", "yaccel", "Z_ACCEL", "zaccel", "X_MAG", "xmag",
            "Y_MAG", "ymag", "Z_MAG", "zmag", "X_ACCEL_HS", "xhs", "Y_ACCEL_HS", "yhs", "Z_ACCEL_HS", "zhs",
            "PER_RSSI_BLUFI", "perRssiBlufi", "X_VELOCITY", "xv", "Y_VELOCITY", "yv", "Z_VELOCITY", "zv"};

    private final List<Route> mRoutes = new ArrayList<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private int mNextId = 1000;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mProjects = new LinkedHashMap<>();
    /** Session, OAuth code, access and refresh tokens to the username. */
    private final Map<String, String> mSessions = new HashMap<>(), mCodes = new HashMap<>(), mAccess = new HashMap<>(), mRefresh = new HashMap<>();
    /** "beacon" or "blufi" to device id to device. */
    private final Map<String, Map<String, JsonObject>> mDevices = new HashMap<>();
    private final Map<Integer, JsonObject> mLocations = new LinkedHashMap<>(), mTemplates = new LinkedHashMap<>();
    private final List<JsonObject> mTags = new ArrayList<>(), mViolations = new ArrayList<>(), mReadings = new ArrayList<>(),
            mRcmUploads = new ArrayList<>(), mJobs = new ArrayList<>(), mJobLogs = new ArrayList<>();
    private final Map<String, JsonObject> mMetadata = new HashMap<>();
    private final Map<String, Part> mFiles = new HashMap<>();
    private final Map<String, ProvisioningTransaction> mTransactions = new HashMap<>();

    static class Account {
        String username, email, password;
        List<Long> projects = new ArrayList<>();
        long current;
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** {p} is a project id (always the first group), {t} a device type, {} any segment; papis and sapis need a session. */
    static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth, project;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replace("{p}", "(\\d+)").replace("{t}", "(beacon|blufi)").replace("{}", "([^/]+)"));
            this.auth = path.startsWith(P) || path.startsWith(S);
            this.project = path.contains("{p}");
            this.handler = handler;
        }
    }

    /** An error answer: the HTTP status and the portal's {code, message} body. */
    static class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            this(status, status, message);
        }

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            body = obj("code", code, "message", message);
        }
    }

    static class Req {
        HttpExchange ex;
        Matcher m;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        Account user;
        long pid;
        List<String> cookies = new ArrayList<>();

        String g(int i) {
            return URLDecoder.decode(m.group(i).replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        JsonObject obj() {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        JsonArray array() {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    public PortalServer() {
        routes();
    }

    // ---- lifecycle and seeding (the run's side) ----

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal-standin");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::exchange);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** What the sign-in screen's URL field (BluzoneClient.overrideBaseUrl) takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** For OAuthProviders.overrideTokenEndpoint. */
    public String tokenEndpoint() {
        return baseUrl() + "/oauth/token";
    }

    /** An account with its default project, as _registerAccount makes; returns the project id. */
    public synchronized long addAccount(String username, String email, String password) {
        Account a = new Account();
        a.username = username;
        a.email = email;
        a.password = password;
        mAccounts.put(username, a);
        return a.current = addProject(username, "Default");
    }

    public synchronized long addProject(String username, String name) {
        long id = nextId();
        mProjects.put(id, obj("projectId", id, "name", name, "description", name + " project of " + username,
                "status", "active", "defaultUuidValue", UUID.randomUUID().toString()));
        mAccounts.get(username).projects.add(id);
        return id;
    }

    /** An authorization code that the token endpoint exchanges for this account's tokens. */
    public synchronized String oauthCode(String username) {
        if (!mAccounts.containsKey(username)) throw new IllegalArgumentException("no account " + username);
        String code = UUID.randomUUID().toString();
        mCodes.put(code, username);
        return code;
    }

    /** A beacon template; config holds BeaconConfiguration's fields (iBeacon, iBeaconUuid, ...). */
    public synchronized int addBeaconTemplate(long projectId, String name, JsonObject config) {
        JsonObject t = config.deepCopy();
        put(t, "iBeacon", t.has("iBeacon") && t.get("iBeacon").getAsBoolean());
        return putTemplate(projectId, merge(t, obj("name", name, "description", "", "configType", "beacon", "sBeacon", true)));
    }

    /** A device the portal knows (e.g. a blufi that reported in); type "beacon" or "blufi". */
    public synchronized JsonObject addDevice(String type, long projectId, String id, String name, String status) {
        return merge(newDevice(type, projectId, id), obj("name", name, "status", status)).deepCopy();
    }

    /** A violation, as the real portal derives them from telemetry; returns its id. */
    public synchronized int addViolation(long projectId, String beaconId, String blufiId, String policyName, String metricType, String value) {
        return addViolation(projectId, beaconId, blufiId, policyName, metricType, value, System.currentTimeMillis());
    }

    /** The same, derived at the given time (epoch milliseconds). */
    public synchronized int addViolation(long projectId, String beaconId, String blufiId, String policyName, String metricType, String value, long time) {
        int id = nextId();
        mViolations.add(obj("policyViolationId", id, "projectId", projectId, "policyId", policyName.hashCode() & 0xFFFF,
                "policyName", policyName, "metricType", metricType, "namespace", beaconId != null ? "beacon" : "blufi", "beaconId", beaconId, "blufiId", blufiId,
                "value", value, "policyEventId", id, "dateCreated", time));
        return id;
    }

    /** A telemetry reading; metric names are HistoryController.HistoricalMetric's values. */
    public synchronized void addReading(long projectId, String beaconId, String blufiId, long time, Map<String, Double> metrics) {
        JsonObject m = new JsonObject();
        metrics.forEach(m::addProperty);
        mReadings.add(obj("projectId", projectId, "beaconId", beaconId, "blufiId", blufiId, "time", time, "metrics", m));
    }

    /** The account's open sessions (sign-ins not yet ended by slogout). */
    public synchronized long sessions(String username) {
        return mSessions.values().stream().filter(username::equals).count();
    }

    /** A location's overlay image (as the portal's map editor uploads it), served at its dataFileUrl. */
    public synchronized void setOverlay(long projectId, int locationId, byte[] image, String contentType) {
        String file = "overlay-" + location(projectId, locationId);
        mFiles.put(file, new Part(image, contentType));
        merge(mLocations.get(locationId), obj("dataFileName", file, "dataFileExt", contentType.substring(contentType.indexOf('/') + 1),
                "dataFileUrl", baseUrl() + "/files/" + file));
    }

    public synchronized List<JsonObject> rcmUploads() {
        return new ArrayList<>(mRcmUploads);
    }

    /** The log of what a provisioning transaction was sent (polls, replies, acks). */
    public synchronized JsonArray transactionLog(String id) {
        return mTransactions.get(id).log.deepCopy();
    }

    // ---- routing ----

    private void routes() {
        on("POST", "/oauth/token", this::token);
        on("GET", "/files/{}", r -> {
            if (!mFiles.containsKey(r.g(1))) throw new Fail(404, "No such file");
            return mFiles.get(r.g(1));
        });
        on("POST", "/portal/auth/slogin", r -> {
            Account a = account(str(r.obj(), "username"));
            if (a == null || !a.password.equals(str(r.obj(), "password"))) throw new Fail(401, "Invalid username or password");
            return session(r, a);
        });
        on("POST", "/portal/auth/soauthlogin", r -> {
            if (blank(str(r.obj(), "providerName"))) throw new Fail(400, "providerName is required");
            String user = mAccess.get(str(r.obj(), "accessToken"));
            if (user == null) throw new Fail(401, "Unknown or expired access token");
            return session(r, mAccounts.get(user));
        });
        on("GET", "/portal/auth/slogout", r -> {
            r.cookies.add("BZID=; Path=/; Max-Age=0");
            return obj("signedOut", tokens(r.ex).stream().filter(t -> mSessions.remove(t) != null).count() > 0);
        });
        on("POST", "/portal/pub/v1/_registerAccount", r -> {
            String user = str(r.obj(), "username"), email = str(r.obj(), "email"), password = str(r.obj(), "password");
            if (blank(user) || blank(email) || blank(password)) throw new Fail(400, "Username, email and password are required");
            if (account(user) != null || account(email) != null) throw new Fail(409, "An account with this username or email exists");
            addAccount(user, email, password);
            return user(mAccounts.get(user), null);
        });
        on("GET", P + "/context", r -> user(r.user, null));
        on("GET", P + "/projects", r -> arr(r.user.projects.stream().map(mProjects::get)));
        on("PUT", P + "/projects/{p}/_set", r -> mProjects.get(r.user.current = r.pid));

        on("GET", P + "/projects/{p}/dashboard/beaconViews", r -> dashboard(r.pid));
        on("GET", P + "/projects/{p}/devices/{t}s/_view/server", r -> page(r.pid, r.g(2), r.query));
        on("GET", P + "/projects/{p}/devices/{t}s(?:/_view)?", r -> arr(list(r.pid, r.g(2), 0)));
        on("PUT", P + "/projects/{p}/devices/{t}s/_delete", r -> delete(r.pid, r.g(2), r.array()));
        on("GET", P + "/projects/{p}/devices/{t}s/{}/metaData", r -> metadata(r, null));
        on("PUT", P + "/projects/{p}/devices/{t}s/{}/metaData", r -> metadata(r, r.obj()));
        on("GET", P + "/projects/{p}/devices/{t}s/{}/scanData", r -> scanData(r.pid, r.g(2), r.g(3)));
        on("GET", P + "/projects/{p}/devices/beacons/{}/jobs", r -> arr(jobs(r.pid, r.g(2))));
        on("GET", P + "/projects/{p}/devices/beacons/{}/jobs/{}/logs", r -> {
            if (jobs(r.pid, r.g(2)).noneMatch(j -> r.g(3).equals(str(j, "deviceJobId")))) throw new Fail(404, "Job not found");
            return arr(mJobLogs.stream().filter(l -> r.g(3).equals(str(l, "deviceJobId"))));
        });
        on("GET", P + "/projects/{p}/devices/{t}s/{}", r -> out(device(r.pid, r.g(2), r.g(3))));
        on("GET", P + "/projects/{p}/locations", r -> arr(mLocations.values().stream().filter(l -> pid(l) == r.pid)));
        on("POST", P + "/projects/{p}/locations", r -> createLocation(r.pid, r.obj()));
        on("GET", P + "/projects/{p}/locations/{}/{t}s", r -> arr(list(r.pid, r.g(3), location(r.pid, Integer.parseInt(r.g(2))))));
        on("GET", P + "/projects/{p}/violations", r -> violations(r.pid));
        on("GET", P + "/search/locations/map/{p}/{}", r -> realTimeLocation(r.pid, r.g(2)));
        on("GET", P + "/tags", r -> {
            String value = r.query.getOrDefault("value", "").toLowerCase();
            return arr(mTags.stream().filter(t -> pid(t) == r.pid && str(t, "value").toLowerCase().contains(value)));
        });
        on("POST", P + "/tags", r -> tag(r.pid, str(r.obj(), "value")));
        on("PUT", P + "/projects/{p}/selfies/{t}s/{}", r -> {
            if (blank(str(r.obj(), "data"))) throw new Fail(400, "The image data is missing");
            return selfie(r, Base64.getMimeDecoder().decode(str(r.obj(), "data")), str(r.obj(), "contentType"));
        });
        on("POST", P + "/projects/{p}/selfies/{t}s/stream/{}", r -> {
            Map<String, Part> parts = Part.parse(r.ex, r.body);
            if (!parts.containsKey("image")) throw new Fail(400, "The image part is missing");
            Part info = parts.get("selfieInfo");
            String type = info != null ? str(new JsonParser().parse(info.text()).getAsJsonObject(), "contentType") : parts.get("image").type;
            return selfie(r, parts.get("image").bytes, type);
        });
        on("PUT", P + "/projects/{p}/rcmraw", r -> rcm(r.pid, r.obj()));
        on("GET", P + "/history/metric/aggregate/{p}", r -> history(r.pid, r.query, "aggregate"));
        on("GET", P + "/history/metric/raw/{p}", r -> history(r.pid, r.query, "raw"));
        on("GET", P + "/history/metric/{p}", r -> history(r.pid, r.query, "metric"));

        on("GET", P + "/projects/{p}/deviceTemplates", r -> templates(r.pid, "beacon"));
        on("POST", P + "/projects/{p}/blufiTemplates", r -> createBlufiTemplate(r.pid, r.obj()));
        on("PUT", P + "/projects/{p}/blufiTemplates", r -> deleteTemplates(r.pid, "blufi", r.array()));
        on("PUT", P + "/projects/{p}/beaconTemplates/_delete", r -> deleteTemplates(r.pid, "beacon", r.array()));
        on("GET", S + "/provisioning/blufiTemplates", r -> templates(r.pid, "blufi"));
        on("GET", S + "/provisioning/beacons/{}/templates", r -> {
            JsonObject d = devices("beacon").get(r.g(1));
            if (d != null && pid(d) != r.pid) throw new Fail(404, 50404, "This beacon is provisioned in another project");
            return templates(r.pid, "beacon");
        });
        on("POST", P + "/projects/{p}/beacons/_bulkProvision", this::bulk);
        on("POST", S + "/provisioning/beacons/signal", r -> signal(r.pid, r.obj()));

        on("POST", S + "/provisioning/transactions", r -> provision(r.user, r.obj()));
        on("POST", S + "/provisioning/transactions/{}/setup", r -> {
            ProvisioningTransaction t = transaction(r);
            JsonObject answer = t.setup(r.obj());
            if (t.finished() && t.error == null) completeProvisioning(t);
            return answer;
        });
        on("POST", S + "/provisioning/transactions/{}/ack/{}", r -> transaction(r).ack(r.g(2), r.obj()));
        on("GET", S + "/provisioning/transactions/{}/status", r -> transaction(r).status());
        on("PUT", S + "/provisioning/transactions/{}/cancel", r -> {
            ProvisioningTransaction t = transaction(r);
            JsonObject d = devices(t.type).get(t.deviceId);
            if (d != null && "provisioning".equals(str(d, "status"))) put(d, "status", "registered");
            return t.cancel();
        });
        on("GET", S + "/provisioning/{t}s/{}", r -> out(device(r.pid, r.g(1), r.g(2))));
        on("POST", S + "/provisioning/{t}s", r -> register(r.user, r.g(1), r.obj()));
        on("PUT", S + "/provisioning/{t}s/{}", r -> out(edit(device(r.pid, r.g(1), r.g(2)), r.obj())));
    }

    private void on(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, path, handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        Req r = new Req();
        r.ex = ex;
        try {
            r.body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                result = dispatch(r);
            }
        } catch (Fail f) {
            status = f.status;
            result = f.body;
        } catch (Exception e) {
            // Runtime exceptions come from bodies and queries of the wrong shape.
            status = e instanceof RuntimeException ? 400 : 500;
            result = new Fail(status, "Cannot handle this request: " + e).body;
        }
        Part raw = result instanceof Part ? (Part) result : new Part((result instanceof JsonElement ? result : new JsonObject())
                .toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Content-Type", raw.type);
        for (String cookie : r.cookies) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.bytes);
        }
    }

    private Object dispatch(Req r) throws Exception {
        String path = r.ex.getRequestURI().getRawPath();
        form(r.ex.getRequestURI().getRawQuery(), r.query);
        for (Route route : mRoutes) {
            r.m = route.pattern.matcher(path);
            if (!r.m.matches() || !route.method.equals(r.ex.getRequestMethod())) continue;
            if (route.auth) {
                String user = tokens(r.ex).stream().map(mSessions::get).filter(u -> u != null).findFirst().orElse(null);
                if (user == null) throw new Fail(401, "Not signed in");
                r.user = mAccounts.get(user);
                r.pid = r.user.current;
            }
            if (route.project) {
                r.pid = Long.parseLong(r.g(1));
                if (!mProjects.containsKey(r.pid)) throw new Fail(404, "Project not found");
                if (!r.user.projects.contains(r.pid)) throw new Fail(403, "Not a member of this project");
            }
            return route.handler.handle(r);
        }
        throw new Fail(404, "No such endpoint");
    }

    /** The session tokens sent: the Bearer auth token and the BZID cookie. */
    private static List<String> tokens(HttpExchange ex) {
        List<String> tokens = new ArrayList<>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) tokens.add(auth.substring(7).trim());
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("BZID")) tokens.add(kv[1]);
            }
        }
        return tokens;
    }

    // ---- accounts and sessions ----

    private Account account(String name) {
        return mAccounts.values().stream().filter(a -> a.username.equals(name) || a.email != null && a.email.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    private JsonObject session(Req r, Account a) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, a.username);
        r.cookies.add("BZID=" + token + "; Path=/; HttpOnly");
        return user(a, token);
    }

    private JsonObject user(Account a, String token) {
        return obj("username", a.username, "email", a.email, "projectId", a.current, "projectName", str(mProjects.get(a.current), "name"),
                "authToken", token, "availableProjects", arr(a.projects.stream().map(mProjects::get)));
    }

    /** The OAuth token endpoint: an authorization code (once) or a refresh token for tokens. */
    private JsonObject token(Req r) {
        Map<String, String> form = new HashMap<>();
        form(new String(r.body, StandardCharsets.UTF_8), form);
        boolean code = "authorization_code".equals(form.get("grant_type"));
        // Only grant_type, code and refresh_token are read from the form; client_id,
        // client_secret, redirect_uri and code_verifier are ignored, whereas an OAuth provider
        // checks them against the client and the authorization request.
        String user = code ? mCodes.remove(String.valueOf(form.get("code"))) : "refresh_token".equals(form.get("grant_type"))
                ? mRefresh.get(String.valueOf(form.get("refresh_token"))) : null;
        if (user == null) {
            Fail f = new Fail(400, "Unknown grant type, or unknown or used code or refresh token");
            put(f.body, "error", "invalid_grant");
            throw f;
        }
        String access = UUID.randomUUID().toString(), refresh = code ? UUID.randomUUID().toString() : null;
        mAccess.put(access, user);
        if (code) mRefresh.put(refresh, user);
        // expires_in is a fixed 3600, but nothing here ever removes an access token from mAccess,
        // so the token stays usable for the whole run, unlike one from a provider.
        return obj("access_token", access, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refresh);
    }

    // ---- devices ----

    private Map<String, JsonObject> devices(String type) {
        return mDevices.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private JsonObject newDevice(String type, long pid, String id) {
        long now = System.currentTimeMillis();
        boolean blufi = type.equals("blufi");
        JsonObject d = obj("deviceId", id, "projectId", pid, "status", "registered", "managerType", "app", "dateCreated", now,
                "dateUpdated", now, blufi ? "sid64Hex" : "id64Hex", hex(id), "sid64", blufi ? id : null, "tags", new JsonArray());
        devices(type).put(id, d);
        return d;
    }

    private static String type(JsonObject d) {
        return d.has("sid64") ? "blufi" : "beacon";
    }

    private JsonObject device(long pid, String type, String id) {
        JsonObject d = devices(type).get(id);
        if (d == null || pid(d) != pid) throw new Fail(404, "Device not found");
        return d;
    }

    /** A copy with what is computed: the violation count and, for blufis, the location. */
    private JsonObject out(JsonObject d) {
        JsonObject o = d.deepCopy();
        put(o, "totalViolations", mViolations.stream().filter(v -> pid(v) == pid(d) && str(d, "deviceId").equals(violator(v))).count());
        if (type(d).equals("blufi")) put(o, "locations", arr(Stream.of(mLocations.get(num(d, "locationId").intValue())).filter(l -> l != null)));
        return o;
    }

    private static String violator(JsonObject v) {
        return str(v, "beaconId") != null ? str(v, "beaconId") : str(v, "blufiId");
    }

    /** Takes the editable fields the body holds; tags without an id are created. */
    private JsonObject edit(JsonObject d, JsonObject src) {
        long pid = pid(d);
        for (String key : EDITABLE) {
            JsonElement e = src.get(key);
            if (e == null || e.isJsonNull()) continue;
            if (key.equals("locationId") && e.getAsInt() > 0) location(pid, e.getAsInt());
            if (key.equals("templateId") && e.getAsInt() > 0 && template(pid, type(d), e.getAsInt()) == null) {
                throw new Fail(400, "Template " + e.getAsInt() + " not found");
            }
            put(d, key, key.equals("templateId") ? e.getAsString() : e);
            if (key.equals("templateId") && e.getAsInt() > 0) applyTemplate(d, template(pid, type(d), e.getAsInt()));
        }
        if (src.has("tags") && src.get("tags").isJsonArray()) {
            JsonArray tags = new JsonArray();
            for (JsonElement e : src.getAsJsonArray("tags")) {
                String value = str(e.getAsJsonObject(), "value");
                tags.add(tag(pid, value != null ? value : str(e.getAsJsonObject(), "displayName")));
            }
            put(d, "tags", tags);
        }
        return put(d, "dateUpdated", System.currentTimeMillis());
    }

    private Stream<JsonObject> list(long pid, String type, int locationId) {
        return devices(type).values().stream().filter(d -> pid(d) == pid && (locationId == 0 || num(d, "locationId").intValue() == locationId)).map(this::out);
    }

    /** One page (1-based) of the devices that pass the filter (contains, case-insensitive). */
    private JsonObject page(long pid, String type, Map<String, String> q) {
        int page = Integer.parseInt(q.getOrDefault("page", "1")), size = Integer.parseInt(q.getOrDefault("pageSize", "20"));
        JsonObject filter = q.containsKey("filter") ? new JsonParser().parse(q.get("filter")).getAsJsonObject() : new JsonObject();
        List<JsonObject> matching = list(pid, type, 0).filter(d -> matches(d, filter)).collect(Collectors.toList());
        return obj("total", matching.size(), "data", arr(matching.stream().skip(Math.max(0, (page - 1) * size)).limit(size)));
    }

    /** Paging.ServerFilters: each filter a case-insensitive "contains" on a field, joined by logic. */
    private static boolean matches(JsonObject d, JsonObject filter) {
        boolean and = "and".equalsIgnoreCase(str(filter, "logic"));
        JsonArray filters = filter.has("filters") && filter.get("filters").isJsonArray() ? filter.getAsJsonArray("filters") : new JsonArray();
        for (JsonElement e : filters) {
            String field = str(d, str(e.getAsJsonObject(), "field")), value = String.valueOf(str(e.getAsJsonObject(), "value"));
            boolean hit = field != null && field.toLowerCase().contains(value.toLowerCase());
            if (hit != and) return hit;
        }
        return and || filters.size() == 0;
    }

    private JsonObject delete(long pid, String type, JsonArray ids) {
        int deleted = 0;
        for (JsonElement e : ids) {
            JsonObject d = devices(type).get(e.getAsString());
            if (d != null && pid(d) == pid) {
                devices(type).remove(e.getAsString());
                mMetadata.remove(type + "/" + e.getAsString());
                deleted++;
            }
        }
        if (deleted == 0) throw new Fail(404, "None of these devices was found");
        return obj("deleted", deleted);
    }

    private JsonObject register(Account a, String type, JsonObject b) {
        String id = first(b, "deviceId", "sid64", "gid");
        JsonObject existing = devices(type).get(id);
        if (existing != null) throw new Fail(409, pid(existing) == a.current ? "Device already registered" : "Device registered in another project");
        try {
            return out(edit(newDevice(type, a.current, id), b));
        } catch (Fail f) {
            devices(type).remove(id);
            throw f;
        }
    }

    /** Counts per type: status "active" is active; violating = distinct devices with a violation. */
    private JsonObject dashboard(long pid) {
        int[] total = new int[2], active = new int[2], violations = new int[2], violating = new int[2];
        for (int i = 0; i < 2; i++) {
            Set<String> ids = new HashSet<>(), seen = new HashSet<>();
            for (JsonObject d : devices(i == 0 ? "blufi" : "beacon").values()) {
                if (pid(d) != pid) continue;
                total[i]++;
                if ("active".equalsIgnoreCase(str(d, "status"))) active[i]++;
                ids.add(str(d, "deviceId"));
            }
            for (JsonObject v : mViolations) {
                if (pid(v) != pid || !ids.contains(violator(v)) || (str(v, "beaconId") != null) != (i == 1)) continue;
                violations[i]++;
                seen.add(violator(v));
            }
            violating[i] = seen.size();
        }
        int[] inactive = {total[0] - active[0], total[1] - active[1]};
        // Every device of the project counts as in view, so the view counts repeat the totals.
        JsonObject o = obj("projectId", pid, "type", "beaconViews", "totalDevices", total[0] + total[1], "totalBlufis", total[0],
                "totalBeacons", total[1], "totalViolatingBlufis", violating[0], "totalViolatingBeacons", violating[1]);
        count(o, "totalActive", active, "Blufis", "Beacons");
        count(o, "totalInactive", inactive, "Blufis", "Beacons");
        count(o, "totalViolations", violations, "Blufi", "Beacons");
        count(o, "totalViewDevices", total, "Blufi", "Beacons");
        count(o, "totalViewActive", active, "Blufi", "Beacons");
        count(o, "totalViewInactive", inactive, "Blufi", "Beacon");
        count(o, "totalViewViolations", violations, "Blufi", "Beacons");
        return o;
    }

    private static void count(JsonObject o, String name, int[] values, String blufi, String beacon) {
        merge(o, obj(name, values[0] + values[1], name + blufi, values[0], name + beacon, values[1]));
    }

    private JsonObject metadata(Req r, JsonObject update) {
        device(r.pid, r.g(2), r.g(3));
        String key = r.g(2) + "/" + r.g(3);
        if (update != null) mMetadata.put(key, update);
        return mMetadata.getOrDefault(key, new JsonObject());
    }

    /** Stores the image and points the device's selfie URL at where this server serves it. */
    private JsonObject selfie(Req r, byte[] image, String contentType) {
        JsonObject d = device(r.pid, r.g(2), r.g(3));
        if (image.length == 0) throw new Fail(400, "The image is empty");
        // One URL per device, so a client that drops its cached copy of it fetches the new image.
        String file = r.g(2) + "-" + r.g(3), url = baseUrl() + "/files/" + file;
        mFiles.put(file, new Part(image, contentType != null ? contentType : "image/png"));
        JsonObject selfie = obj("url", url, "file", file);
        merge(d, obj("selfie", selfie, "selfieUrl", url, "dateUpdated", System.currentTimeMillis()));
        return selfie;
    }

    /** The RSSI of each device's latest reading; devices without one are left out. */
    private JsonObject signal(long pid, JsonObject b) {
        JsonArray devices = new JsonArray();
        for (JsonElement id : b.getAsJsonArray("deviceIds")) {
            mReadings.stream().filter(r -> pid(r) == pid && r.getAsJsonObject("metrics").has("RSSI")
                            && (id.getAsString().equals(str(r, "blufiId")) || id.getAsString().equals(str(r, "beaconId"))))
                    .max(Comparator.comparingLong(r -> num(r, "time").longValue()))
                    .ifPresent(r -> devices.add(obj("deviceId", id, "rssi", r.getAsJsonObject("metrics").get("RSSI").getAsInt())));
        }
        return obj("devices", devices);
    }

    /** The latest reading per counterpart (blufi for a beacon, beacon for a blufi). */
    private JsonObject scanData(long pid, String type, String id) {
        device(pid, type, id);
        boolean beacon = type.equals("beacon");
        Map<String, JsonObject> latest = new TreeMap<>();
        for (JsonObject r : mReadings) {
            String other = str(r, beacon ? "blufiId" : "beaconId");
            if (pid(r) != pid || !id.equals(str(r, beacon ? "beaconId" : "blufiId")) || other == null) continue;
            if (!latest.containsKey(other) || num(r, "time").longValue() >= num(latest.get(other), "time").longValue()) latest.put(other, r);
        }
        JsonObject data = new JsonObject();
        latest.forEach((other, r) -> {
            JsonObject m = r.getAsJsonObject("metrics");
            data.add(other, obj("beaconId", str(r, "beaconId"), "blufiId", str(r, "blufiId"), "timestamp", num(r, "time"),
                    "rssi", m.has("RSSI") ? m.get("RSSI").getAsInt() : null, "temp", m.get("TEMP"), "battery", m.get("BATTERY"),
                    "beaconName", str(devices("beacon").get(str(r, "beaconId")), "name"), "blufiName", str(devices("blufi").get(str(r, "blufiId")), "name")));
        });
        return obj("data", data);
    }

    /** Where the beacon is now: the blufis that heard it last, each weighted by its signal (10^(rssi/20)). */
    private JsonObject realTimeLocation(long pid, String beaconId) {
        JsonObject b = device(pid, "beacon", beaconId);
        double weight = 0, latitude = 0, longitude = 0;
        long time = 0;
        for (Map.Entry<String, JsonElement> e : scanData(pid, "beacon", beaconId).getAsJsonObject("data").entrySet()) {
            JsonObject heard = e.getValue().getAsJsonObject(), blufi = devices("blufi").get(e.getKey());
            if (blufi == null || !heard.has("rssi")) continue;
            double w = Math.pow(10, num(heard, "rssi").doubleValue() / 20);
            weight += w;
            latitude += w * num(blufi, "latitude").doubleValue();
            longitude += w * num(blufi, "longitude").doubleValue();
            time = Math.max(time, num(heard, "timestamp").longValue());
        }
        if (weight == 0) throw new Fail(404, "No blufi has heard this beacon");
        return obj("type", "beacon", "projectId", pid, "locationId", num(b, "locationId"), "generatorType", "blufi", "beaconId", beaconId,
                "timestamp", time, "latitude", latitude / weight, "longitude", longitude / weight);
    }

    // ---- locations, tags, violations ----

    private int location(long pid, int id) {
        if (!mLocations.containsKey(id) || pid(mLocations.get(id)) != pid) throw new Fail(404, "Location " + id + " not found");
        return id;
    }

    private JsonObject createLocation(long pid, JsonObject b) {
        if (blank(str(b, "name"))) throw new Fail(400, "A location needs a name");
        int id = nextId();
        long now = System.currentTimeMillis();
        mLocations.put(id, merge(b.deepCopy(), obj("locationId", id, "projectId", pid, "dateCreated", now, "dateUpdated", now)));
        return mLocations.get(id);
    }

    /** The project's tag with this value (case-insensitive), created when there is none. */
    private JsonObject tag(long pid, String value) {
        if (blank(value)) throw new Fail(400, "A tag needs a value");
        for (JsonObject t : mTags) {
            if (pid(t) == pid && str(t, "value").equalsIgnoreCase(value)) return t;
        }
        JsonObject t = obj("tagId", nextId(), "value", value, "displayName", value, "projectId", pid);
        mTags.add(t);
        return t;
    }

    /** Newest first, with the devices' current names and selfies. */
    private JsonArray violations(long pid) {
        return arr(mViolations.stream().filter(v -> pid(v) == pid)
                .sorted(Comparator.comparingLong((JsonObject v) -> num(v, "dateCreated").longValue()).reversed()).map(v -> {
                    JsonObject beacon = devices("beacon").get(str(v, "beaconId")), blufi = devices("blufi").get(str(v, "blufiId"));
                    return merge(v.deepCopy(), obj("beaconName", str(beacon, "name"), "blufiName", str(blufi, "name"),
                            "selfieUrl", str(beacon != null ? beacon : blufi, "selfieUrl")));
                }));
    }

    // ---- templates, provisioning, bulk ----

    private int putTemplate(long pid, JsonObject t) {
        int id = nextId();
        long now = System.currentTimeMillis();
        mTemplates.put(id, merge(t, obj("templateId", id, "projectId", pid, "dateCreated", now, "dateUpdated", now)));
        return id;
    }

    /** A template of the project for the device type (blufi templates carry no configType). */
    private JsonObject template(long pid, String type, int id) {
        JsonObject t = mTemplates.get(id);
        return t != null && pid(t) == pid && t.has("configType") == type.equals("beacon") ? t : null;
    }

    private JsonArray templates(long pid, String type) {
        return arr(mTemplates.keySet().stream().map(id -> template(pid, type, id)).filter(t -> t != null));
    }

    private JsonObject createBlufiTemplate(long pid, JsonObject b) {
        JsonObject t = obj("iBeacon", false, "sBeacon", false, "name", str(b, "name"), "description", str(b, "description"),
                "ssid", str(b, "ssid"), "passphrase", str(b, "passphrase"), "securityType", b.get("securityType"));
        if (blank(str(t, "name")) || blank(str(t, "ssid"))) throw new Fail(400, 480, "A blufi template needs a name and an SSID");
        JsonElement security = t.has("securityType") ? t.getAsJsonObject("securityType").get("enterprise") : null;
        if (security == null || security.getAsBoolean()) throw new Fail(400, -504, "Enterprise networks are not supported");
        return mTemplates.get(putTemplate(pid, t));
    }

    private JsonObject deleteTemplates(long pid, String type, JsonArray ids) {
        int deleted = 0;
        for (JsonElement e : ids) {
            if (template(pid, type, e.getAsInt()) != null && mTemplates.remove(e.getAsInt()) != null) deleted++;
        }
        if (deleted == 0) throw new Fail(404, "None of these templates was found");
        return obj("deleted", deleted);
    }

    private JsonObject provision(Account a, JsonObject b) {
        String type = b.has("blufi") && b.get("blufi").getAsBoolean() ? "blufi" : "beacon", id = first(b, "deviceId", "sid64", "gid");
        JsonObject d = devices(type).get(id);
        if (d != null && pid(d) != a.current) throw new Fail(409, "Device registered in another project");
        if (d == null && type.equals("beacon")) throw new Fail(404, "Register the beacon before provisioning it");
        JsonObject t = b.has("templateId") ? template(a.current, type, b.get("templateId").getAsInt()) : null;
        if (t == null) throw new Fail(404, "Template not found in the current project");
        if (b.has("locationId")) location(a.current, b.get("locationId").getAsInt());
        ProvisioningTransaction tx = new ProvisioningTransaction("tx" + nextId(), type, id, a.current, b, t);
        mTransactions.put(tx.id, tx);
        if (d != null && !"active".equals(str(d, "status"))) put(d, "status", "provisioning");
        return obj("transactionId", tx.id, "status", "connect");
    }

    private ProvisioningTransaction transaction(Req r) {
        ProvisioningTransaction t = mTransactions.get(r.g(1));
        if (t == null || !r.user.projects.contains(t.projectId)) throw new Fail(404, "Transaction not found");
        return t;
    }

    /** Stores the device as active with what the provisioning request and the template set. */
    private void completeProvisioning(ProvisioningTransaction tx) {
        JsonObject d = devices(tx.type).get(tx.deviceId);
        if (d == null) d = newDevice(tx.type, tx.projectId, tx.deviceId);
        merge(edit(d, tx.request), obj("status", "active", "dateProvisioned", System.currentTimeMillis()));
        applyTemplate(d, tx.template);
    }

    /** What a device takes from its template: a beacon its configuration, a blufi its Wi-Fi. */
    private void applyTemplate(JsonObject d, JsonObject t) {
        if (type(d).equals("beacon")) {
            put(d, "configuration", configuration(t));
        } else {
            merge(d, obj("blufiTemplateId", num(t, "templateId"), "blufiTemplateName", str(t, "name"), "wifiSsid", str(t, "ssid"),
                    "wifiTemplateSsid", str(t, "ssid"), "wifiTemplateSecurityType", str(t.getAsJsonObject("securityType"), "securityTypeKey")));
        }
    }

    private static JsonObject configuration(JsonObject template) {
        JsonObject c = new JsonObject();
        for (String key : CONFIG_KEYS) if (template.has(key)) c.add(key, template.get(key));
        return c;
    }

    /** A CSV of id64Hex,name rows: creates (or updates) those beacons, with a device job each unless skipped. */
    private JsonObject bulk(Req r) {
        Map<String, Part> parts = Part.parse(r.ex, r.body);
        if (!parts.containsKey("files")) throw new Fail(400, "The files part is missing");
        boolean skipJobs = Boolean.parseBoolean(r.query.get("skipDeviceJob"));
        String configType = parts.containsKey("configType") ? parts.get("configType").text() : null;
        JsonObject template = parts.containsKey("templateId") ? template(r.pid, "beacon", Integer.parseInt(parts.get("templateId").text().trim())) : null;
        if (parts.containsKey("templateId") && template == null) throw new Fail(404, "Template not found in this project");
        int locationId = parts.containsKey("locationId") ? location(r.pid, Integer.parseInt(parts.get("locationId").text().trim())) : 0;
        String[] lines = parts.get("files").text().split("\r?\n");
        List<String> header = Arrays.asList(lines[0].trim().split(","));
        int hexColumn = header.indexOf("id64Hex"), nameColumn = header.indexOf("name");
        if (hexColumn < 0) throw new Fail(400, "The CSV has no id64Hex column");
        JsonArray provisioned = new JsonArray();
        for (int i = 1; i < lines.length; i++) {
            String[] cells = lines[i].split(",", -1);
            if (lines[i].trim().isEmpty()) continue;
            String id = new BigInteger(cells[hexColumn].trim(), 16).toString();
            JsonObject d = devices("beacon").get(id);
            if (d != null && pid(d) != r.pid) throw new Fail(409, "Beacon " + id + " is registered in another project");
            long now = System.currentTimeMillis();
            d = merge(d != null ? d : newDevice("beacon", r.pid, id), obj("name", nameColumn >= 0 && nameColumn < cells.length ? cells[nameColumn].replace("\"\"", "\"") : null,
                    "locationId", locationId > 0 ? locationId : null, "configType", configType, "templateId", template != null ? str(template, "templateId") : null,
                    "configuration", template != null ? configuration(template) : null, "status", skipJobs ? "registered" : "pending_update", "dateUpdated", now));
            if (!skipJobs) {
                String job = "job" + nextId();
                mJobs.add(obj("deviceJobId", job, "projectId", r.pid, "beaconId", id, "configType", configType, "currentState", "pending",
                        "notes", "Bulk provisioning of " + str(d, "name"), "bulkProvisioning", true, "startDate", now, "dateCreated", now, "dateUpdated", now));
                mJobLogs.add(obj("deviceJobLogId", "log" + nextId(), "deviceJobId", job, "state", "pending",
                        "description", "Job created; waits for a blufi to apply the configuration", "dateCreated", now));
            }
            provisioned.add(id);
        }
        return obj("provisioned", provisioned);
    }

    private Stream<JsonObject> jobs(long pid, String beaconId) {
        return mJobs.stream().filter(j -> pid(j) == pid && beaconId.equals(str(j, "beaconId")));
    }

    // ---- RCM uploads and history ----

    private JsonObject rcm(long pid, JsonObject b) {
        if (blank(str(b, "sid64")) || !b.has("packets") || !b.get("packets").isJsonArray()) throw new Fail(400, "An upload needs sid64 and packets");
        int bytes = 0;
        for (JsonElement p : b.getAsJsonArray("packets")) {
            JsonElement data = p.getAsJsonObject().get("data");
            bytes += data != null && data.isJsonArray() ? data.getAsJsonArray().size() : 0;
        }
        JsonObject u = obj("projectId", pid, "clientId", str(b, "clientId"), "sid64", str(b, "sid64"),
                "packets", b.getAsJsonArray("packets").size(), "bytes", bytes, "dateCreated", System.currentTimeMillis());
        mRcmUploads.add(u);
        return u;
    }

    /** Readings of the beacon in [startDate, endDate]: raw, or per interval for every metric or one. */
    private JsonArray history(long pid, Map<String, String> q, String kind) {
        String beaconId = q.get("beaconId"), metric = q.get("metric");
        if (blank(beaconId) || q.get("startDate") == null || q.get("endDate") == null) throw new Fail(400, "beaconId, startDate and endDate are required");
        long start = Instant.parse(q.get("startDate")).toEpochMilli(), end = Instant.parse(q.get("endDate")).toEpochMilli();
        List<JsonObject> readings = mReadings.stream().filter(r -> pid(r) == pid && beaconId.equals(str(r, "beaconId"))
                && num(r, "time").longValue() >= start && num(r, "time").longValue() <= end)
                .sorted(Comparator.comparingLong(r -> num(r, "time").longValue())).collect(Collectors.toList());
        if (kind.equals("raw")) {
            return arr(readings.stream().map(r -> merge(r.getAsJsonObject("metrics").deepCopy(), obj("projectId", pid, "beaconId", beaconId,
                    "blufiId", str(r, "blufiId"), "dateKey", num(r, "time"), "sourceTime", num(r, "time"), "highRes", true,
                    "dateStringKey", Instant.ofEpochMilli(num(r, "time").longValue()).toString()))));
        }
        long step = "1m".equals(q.get("interval")) ? 60_000L : "1H".equals(q.get("interval")) ? 3_600_000L
                : "1d".equals(q.get("interval")) ? 86_400_000L : "1w".equals(q.get("interval")) ? 604_800_000L : 0;
        if (step == 0) throw new Fail(400, "Unknown interval " + q.get("interval"));
        if (kind.equals("metric") && !Arrays.asList(METRICS).contains(metric)) throw new Fail(400, "Unknown metric " + metric);
        TreeMap<Long, List<JsonObject>> buckets = new TreeMap<>();
        if (Boolean.parseBoolean(q.get("includeZeros"))) {
            if ((end - start) / step > 10000) throw new Fail(400, "Too many intervals");
            for (long k = Math.floorDiv(start, step) * step; k <= end; k += step) buckets.put(k, new ArrayList<>());
        }
        for (JsonObject r : readings) buckets.computeIfAbsent(Math.floorDiv(num(r, "time").longValue(), step) * step, k -> new ArrayList<>()).add(r);
        JsonArray out = new JsonArray();
        buckets.forEach((key, list) -> {
            JsonObject o = obj("id", beaconId, "key", key, "keyAsString", Instant.ofEpochMilli(key).toString());
            for (int i = 0; i < METRICS.length; i += 2) {
                if (kind.equals("metric") && !METRICS[i].equals(metric)) continue;
                String name = METRICS[i];
                List<Double> values = list.stream().map(r -> r.getAsJsonObject("metrics").get(name)).filter(v -> v != null)
                        .map(JsonElement::getAsDouble).collect(Collectors.toList());
                if (!values.isEmpty()) stats(o, kind.equals("metric") ? "" : METRICS[i + 1], values);
                if (kind.equals("metric")) put(o, "metric", values.isEmpty() ? null : metric);
            }
            if (!kind.equals("metric") || o.has("metric")) out.add(o);
        });
        return out;
    }

    /** count, sum, avg, min, peak, sqSum, rms, peakToPeak (and rms* of rms readings alike) under the prefix. */
    private static void stats(JsonObject o, String prefix, List<Double> values) {
        double n = values.size(), sum = 0, sq = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : values) {
            sum += v;
            sq += v * v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        double[] stat = {n, sum, sum / n, min, max, sq, Math.sqrt(sq / n), max - min, n, sum, sum / n, max};
        String[] names = {"count", "sum", "avg", "min", "peak", "sqSum", "rms", "peakToPeak", "rmsCount", "rmsSum", "rmsAvg", "rmsPeak"};
        // The velocity fields keep the lower-case stat names (xvpeak, xvrmsAvg), the others capitalise them.
        boolean upper = !prefix.isEmpty() && !prefix.matches("[xyz]v");
        for (int i = 0; i < names.length; i++) {
            put(o, prefix + (upper ? Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1) : names[i]), stat[i]);
        }
        if (prefix.equals("magState")) put(o, "magstateSum", sum);
    }

    // ---- helpers ----

    /** A file or multipart/form-data part; parse splits a body into its parts by name. */
    static class Part {
        final byte[] bytes;
        final String type;

        Part(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        static Map<String, Part> parse(HttpExchange ex, byte[] body) {
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!contentType.startsWith("multipart/") || !boundary.find()) throw new Fail(400, "A multipart body is required");
            String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary.group(1);
            Map<String, Part> parts = new HashMap<>();
            for (int at = text.indexOf(delimiter); at >= 0 && !text.startsWith("--", at + delimiter.length()); ) {
                int start = at + delimiter.length(), next = text.indexOf("\r\n" + delimiter, start), headersEnd = text.indexOf("\r\n\r\n", start);
                if (next < 0 || headersEnd < 0 || headersEnd > next) break;
                String headers = text.substring(start, headersEnd);
                Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                if (name.find()) parts.put(name.group(1), new Part(Arrays.copyOfRange(body, headersEnd + 4, next), type.find() ? type.group(1).trim() : null));
                at = next + 2;
            }
            return parts;
        }
    }

    /** A JSON object of key/value pairs; null values are left out. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) put(o, (String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    static JsonObject put(JsonObject o, String key, Object value) {
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else if (value != null) o.addProperty(key, value.toString());
        return o;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
        return into;
    }

    private static JsonArray arr(Stream<?> items) {
        JsonArray a = new JsonArray();
        items.forEach(item -> a.add(item instanceof JsonElement ? (JsonElement) item : put(new JsonObject(), "v", item).get("v")));
        return a;
    }

    private synchronized int nextId() {
        return mNextId++;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o != null && key != null ? o.get(key) : null;
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Number num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsNumber();
    }

    private static long pid(JsonObject o) {
        return num(o, "projectId").longValue();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String first(JsonObject o, String... keys) {
        for (String key : keys) if (!blank(str(o, key))) return str(o, key);
        throw new Fail(400, "The request names no device");
    }

    private static String hex(String id) {
        try {
            return new BigInteger(id).toString(16);
        } catch (NumberFormatException e) {
            return id;
        }
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }
}
