package com.bratavio.bluzone;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavio.bluzone.Fragments.Devices.ProvisionedDeviceFragment;
import com.bratavio.sdk.cloud.BluzoneClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in account whose devices and locations are made through the portal's own calls, as the
 * app's provisioning makes them.
 */
public abstract class DevicesRun extends AppRun {
    private String mToken;
    protected long project;

    /** Makes the account, signs in on the app and opens a session of the run's own. */
    protected Activity signInNewAccount() {
        project = portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");
        mToken = call("POST", "/portal/auth/slogin", json("username", "ann", "password", "secret"))
                .getAsJsonObject().get("authToken").getAsString();
        return main;
    }

    /** POST provisioning/{type}s: registers a device with the fields given. */
    protected JsonObject register(String type, String id, Object... fields) {
        JsonObject body = json(fields);
        body.addProperty(type.equals("blufi") ? "sid64" : "deviceId", id);
        return call("POST", "/portal/sapis/v1/provisioning/" + type + "s", body).getAsJsonObject();
    }

    /** POST .../locations of the current project; returns the location id. */
    protected int location(String name, double latitude, double longitude) {
        return call("POST", "/portal/papis/v1/projects/" + project + "/locations", json("name", name,
                "cntrLatitude", latitude, "cntrLongitude", longitude)).getAsJsonObject().get("locationId").getAsInt();
    }

    protected JsonElement call(String method, String path, JsonElement body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(portal.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (mToken != null) c.setRequestProperty("Authorization", "Bearer " + mToken);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) o.addProperty((String) keyValues[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) keyValues[i], (Boolean) v);
            else if (v instanceof JsonElement) o.add((String) keyValues[i], (JsonElement) v);
            else if (v != null) o.addProperty((String) keyValues[i], v.toString());
        }
        return o;
    }

    /** The list that the overview's button opens, once its first page (or its empty text) is shown. */
    protected static RecyclerView openList(Activity main, int button) {
        click(main, button);
        RecyclerView list = main.findViewById(R.id.provisioned_device_list);
        Host.waitFor(() -> showsRows(list) || main.findViewById(R.id.devices_empty).getVisibility() == View.VISIBLE);
        return list;
    }

    /** Whether the list shows device rows (the loading row alone is there before the first page). */
    public static boolean showsRows(RecyclerView list) {
        return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.beacon_name) != null;
    }

    /** A tap on the row that shows this name. */
    protected static void tapRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.beacon_name);
            if (text == null || !name.contentEquals(text.getText())) continue;
            float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            Host.settle();
            return;
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the list and the screen of the device with this name. */
    protected static ProvisionedDeviceFragment tapDevice(Activity main, int button, String name) {
        RecyclerView list = openList(main, button);
        tapRow(list, name);
        Host.waitFor(() -> shown(main) instanceof ProvisionedDeviceFragment);
        return (ProvisionedDeviceFragment) shown(main);
    }

    /** The device as the portal answers it now (or its error). */
    protected JsonObject device(String type, String id) {
        return call("GET", "/portal/sapis/v1/provisioning/" + type + "s/" + id, null).getAsJsonObject();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for every portal call made so far to be answered on the main thread, without moving its clock. */
    protected static void answers() {
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getField(BluzoneClient.getInstance(), "mHttpClient")).dispatcher();
        long end = System.currentTimeMillis() + 10000;
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end) Thread.yield();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the main screen shows. */
    protected static Fragment shown(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
