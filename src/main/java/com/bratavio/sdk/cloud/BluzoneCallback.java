/*
 * Retrofit callback that reduces every outcome to two cases: a 2xx response goes to onSuccess, and
 * anything else (an error status or a failed connection) goes to onFail with an Error whose
 * message is never null. The portal's error body is {"code": <int>, "message": "<text>"}; its code
 * wins over the HTTP status, which is used when the body has none.
 */
package com.bratavio.sdk.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class BluzoneCallback<T> implements Callback<T> {
    /**
     * Code of an Error for a request that got no HTTP response at all.
     */
    static final int NETWORK_ERROR_CODE = -1;

    abstract void onSuccess(Response<T> response);

    abstract void onFail(Error error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            onFail(errorForResponse(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        onFail(new Error(message, NETWORK_ERROR_CODE));
    }

    static Error errorForResponse(Response<?> response) {
        String message = null;
        int code = response.code();

        ResponseBody body = response.errorBody();
        if (body != null) {
            try {
                JsonElement json = new JsonParser().parse(body.string());
                if (json.isJsonObject()) {
                    JsonObject object = json.getAsJsonObject();
                    if (object.has("message") && object.get("message").isJsonPrimitive()) {
                        message = object.get("message").getAsString();
                    }
                    if (object.has("code") && object.get("code").isJsonPrimitive()) {
                        code = object.get("code").getAsInt();
                    }
                }
            } catch (Exception ignored) {
                // Not a JSON error body: the HTTP status stands in for it below.
            } finally {
                body.close();
            }
        }

        if (message == null || message.isEmpty()) {
            message = response.message() != null && !response.message().isEmpty()
                    ? response.code() + " " + response.message()
                    : "HTTP " + response.code();
        }
        return new Error(message, code);
    }
}
