/*
 * Process-wide client for the cloud portal: one OkHttp client and one Retrofit instance (Gson
 * converter) built for the current base URL. The signed-in credentials ride on every request to
 * the portal host: the auth token as an "Authorization: Bearer" header and the BZ id as the BZID
 * session cookie, which the portal may also set or renew through Set-Cookie.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BluzoneClient {
    static final String DEFAULT_BASE_URL = "https://cloud.example";
    static final String AUTHORIZATION_HEADER = "Authorization";
    static final String BZID_COOKIE = "BZID";
    private static final String PREFERENCES = "BluzoneClient";
    private static final String CLIENT_ID_KEY = "clientId";

    private static BluzoneClient sInstance;

    private final OkHttpClient mHttpClient;
    private final Gson mGson;
    private String mBaseUrl;
    private HttpUrl mPortalUrl;
    private BluzoneService mService;
    private volatile String mAuthToken;
    private volatile String mBZId;

    public static synchronized BluzoneClient getInstance() {
        if (sInstance == null) {
            sInstance = new BluzoneClient();
        }
        return sInstance;
    }

    private BluzoneClient() {
        // The portal sends dates as epoch milliseconds. Bitmaps (a downloaded selfie) are local
        // only and never part of its JSON.
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getDeclaredClass() == Bitmap.class;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();
        mHttpClient = new OkHttpClient.Builder()
                .cookieJar(new BZIdCookieJar())
                .build();
        overrideBaseUrl(null);
    }

    BluzoneService getBluzoneService() {
        return mService;
    }

    /**
     * Points every later request at url; null restores the default. An unusable url throws
     * IllegalArgumentException and leaves the current one in place.
     */
    public synchronized void overrideBaseUrl(String url) {
        String baseUrl = url != null ? url.trim() : DEFAULT_BASE_URL;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .callFactory(request -> mHttpClient.newCall(withCredentials(request)))
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
        mService = retrofit.create(BluzoneService.class);
        mPortalUrl = retrofit.baseUrl();
        mBaseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    void setBZId(String bzId) {
        mBZId = bzId;
    }

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * the life of the install.
     */
    public synchronized String getClientId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String clientId = preferences.getString(CLIENT_ID_KEY, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            preferences.edit().putString(CLIENT_ID_KEY, clientId).apply();
        }
        return clientId;
    }

    private boolean isPortal(HttpUrl url) {
        return url.host().equals(mPortalUrl.host()) && url.port() == mPortalUrl.port();
    }

    /**
     * Puts the credentials held when the call is made on requests for the portal host only, so a
     * call queued just before they are cleared (the sign-out) still carries them, and absolute
     * URLs to other hosts never see them.
     */
    private Request withCredentials(Request request) {
        String token = mAuthToken, bzId = mBZId;
        if (!isPortal(request.url())) {
            return request;
        }
        Request.Builder builder = request.newBuilder();
        if (token != null) {
            builder.header(AUTHORIZATION_HEADER, "Bearer " + token);
        }
        if (bzId != null) {
            builder.header("Cookie", BZID_COOKIE + "=" + bzId);
        }
        return builder.build();
    }

    /**
     * Holds the single BZID session cookie: taken over when the portal sets it; withCredentials
     * sends it. Only signing out drops it: the portal's expiry answers a logout and may arrive
     * after the next sign-in has set a new one.
     */
    private class BZIdCookieJar implements CookieJar {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            if (!isPortal(url)) {
                return;
            }
            for (Cookie cookie : cookies) {
                if (BZID_COOKIE.equals(cookie.name())) {
                    boolean expired = cookie.expiresAt() <= System.currentTimeMillis() || cookie.value().isEmpty();
                    if (!expired) mBZId = cookie.value();
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return Collections.emptyList();
        }
    }

    /**
     * Reads epoch milliseconds (number or numeric string) or ISO 8601 text, writes milliseconds.
     */
    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String text = json.getAsString();
            try {
                return new Date(Long.parseLong(text));
            } catch (NumberFormatException notMillis) {
                try {
                    return ISO8601Utils.parse(text, new ParsePosition(0));
                } catch (ParseException e) {
                    throw new JsonParseException(text, e);
                }
            }
        }
    }

    /**
     * Flattens an object into query values: each top-level JSON field becomes one entry, a
     * primitive as its text and an object or array as its JSON, so a Page gives page=1,
     * pageSize=20 and filter={"filters":[...],"logic":"or"}. Null fields are left out.
     */
    static class QueryObjectConverter {
        private final Gson mGson;

        QueryObjectConverter(Gson gson) {
            mGson = gson;
        }

        Map<String, String> convert(Object object) {
            Map<String, String> query = new LinkedHashMap<>();
            JsonElement tree = mGson.toJsonTree(object);
            if (tree.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    query.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            return query;
        }
    }
}
