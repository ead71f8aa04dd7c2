/*
 * Retrofit declarations for the two token calls. Each one POSTs a form-encoded body to a full URL
 * supplied per call, which overrides any base URL, and parses the reply as OAuthToken.
 */
package com.bratavio.bluzone.Fragments.OAuth;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface OAuthServerInterface {
        @FormUrlEncoded
        @POST
        Call<OAuthToken> requestTokenForm(@Url String endpoint,
                                          @Field("code") String code,
                                          @Field("client_id") String client_id,
                                          @Field("redirect_uri") String redirect_uri,
                                          @Field("grant_type") String grant_type);

        /**
         * The refresh call sends the stored refresh token in place of an authorization code and
         * has no redirect_uri field.
         */
        @FormUrlEncoded
        @POST
        Call<OAuthToken> refreshTokenForm(@Url String endpoint,
                                          @Field("refresh_token") String refreshToken,
                                          @Field("client_id") String client_id,
                                          @Field("grant_type") String grant_type);
}
