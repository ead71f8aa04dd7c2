/*
 * The token endpoint's JSON reply, read by Gson.
 */
package com.bratavio.bluzone.Fragments.OAuth;

import com.google.gson.annotations.SerializedName;

public class OAuthToken {

    @SerializedName("access_token")
    private String accessToken;

    /**
     * Sent on the first exchange; a refresh reply may leave it out.
     */
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
