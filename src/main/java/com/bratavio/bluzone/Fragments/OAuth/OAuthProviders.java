/*
 * Base of the OAuth sign-in providers. A subclass sets the endpoints and client settings in its
 * constructor. start opens the provider's authorization page in the browser; the browser returns
 * the authorization code to SignInActivity, which calls getAccessToken. The code (or, in refresh,
 * a stored refresh token) is exchanged at the token endpoint, and the access token then signs the
 * user in to the cloud, so a current User exists before the callback's onComplete runs. The
 * callback runs on the main thread.
 */
package com.bratavio.bluzone.Fragments.OAuth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.UserCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class OAuthProviders {

    public interface authorizationCallback {
        void onComplete(String accessToken, String refreshToken, String provider);

        void onFail(Error error);
    }

    /** When set, the code exchange and the refresh of every provider post here instead. */
    private static volatile String sTokenEndpointOverride;

    private String mProvider;
    private String mAuthEndpoint;
    private String mTokenEndpoint;
    private String mClientId;
    private String mRedirectUri;
    private String mScope;
    private String mProviderBaseURL;
    private String mGrantType;
    private String mRefreshGrantType;
    private authorizationCallback mCallback;

    /**
     * The provider for a stored provider name, or null for an unknown one.
     */
    public static OAuthProviders ForProvider(String provider) {
        if (GoogleOauthProvider.PROVIDER.equals(provider)) {
            return new GoogleOauthProvider();
        }
        if (AccentureOAuthProvider.PROVIDER.equals(provider)) {
            return new AccentureOAuthProvider();
        }
        return null;
    }

    /**
     * Points the token exchange and refresh of every provider at url; null restores each
     * provider's own token endpoint.
     */
    public static void overrideTokenEndpoint(String url) {
        sTokenEndpointOverride = url;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public void setAuthEndpoint(String authEndpoint) {
        mAuthEndpoint = authEndpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        mTokenEndpoint = tokenEndpoint;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setRedirectUri(String redirectUri) {
        mRedirectUri = redirectUri;
    }

    public void setScope(String scope) {
        mScope = scope;
    }

    public void setProviderBaseURL(String providerBaseURL) {
        mProviderBaseURL = providerBaseURL;
    }

    public void setGrantType(String grantType) {
        mGrantType = grantType;
    }

    public void setRefreshGrantType(String refreshGrantType) {
        mRefreshGrantType = refreshGrantType;
    }

    public void setCallback(authorizationCallback callback) {
        mCallback = callback;
    }

    /**
     * Opens the authorization page, asking for an authorization code.
     */
    public void start(Context context) {
        Uri uri = Uri.parse(mAuthEndpoint).buildUpon()
                .appendQueryParameter("client_id", mClientId)
                .appendQueryParameter("redirect_uri", mRedirectUri)
                .appendQueryParameter("scope", mScope)
                .appendQueryParameter("response_type", "code")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void getAccessToken(String code, Context context) {
        signIn(server().requestTokenForm(tokenEndpoint(), code, mClientId, mRedirectUri, mGrantType),
                null, context);
    }

    public void refresh(String refreshToken, Context context) {
        signIn(server().refreshTokenForm(tokenEndpoint(), refreshToken, mClientId, mRefreshGrantType),
                refreshToken, context);
    }

    private String tokenEndpoint() {
        String override = sTokenEndpointOverride;
        return override != null ? override : mTokenEndpoint;
    }

    private OAuthServerInterface server() {
        // Every call names its full endpoint; Retrofit still needs a base URL that ends in "/".
        String base = mProviderBaseURL.endsWith("/") ? mProviderBaseURL : mProviderBaseURL + "/";
        return new Retrofit.Builder()
                .baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OAuthServerInterface.class);
    }

    /**
     * Sends the token request, then signs in to the cloud with the access token. A reply without
     * a refresh token keeps the one that was sent.
     */
    private void signIn(Call<OAuthToken> call, final String sentRefreshToken, final Context context) {
        call.enqueue(new Callback<OAuthToken>() {
            @Override
            public void onResponse(Call<OAuthToken> call, Response<OAuthToken> response) {
                final OAuthToken token = response.body();
                if (!response.isSuccessful() || token == null || token.getAccessToken() == null) {
                    fail(new Error(response.message(), response.code()));
                    return;
                }
                final String refreshToken = token.getRefreshToken() != null ?
                        token.getRefreshToken() : sentRefreshToken;
                User.AuthenticateWithOAuthToken(token.getAccessToken(), mProvider, context,
                        new UserCallback() {
                            @Override
                            public void onComplete(User user, Error error) {
                                if (error != null) {
                                    fail(error);
                                } else if (mCallback != null) {
                                    mCallback.onComplete(token.getAccessToken(), refreshToken, mProvider);
                                }
                            }
                        });
            }

            @Override
            public void onFailure(Call<OAuthToken> call, Throwable t) {
                fail(new Error(t.getMessage(), 0));
            }
        });
    }

    private void fail(Error error) {
        if (mCallback != null) {
            mCallback.onFail(error);
        }
    }
}
