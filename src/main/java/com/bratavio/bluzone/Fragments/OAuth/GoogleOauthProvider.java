/*
 * Configures the Google sign-in provider. It runs an authorization-code flow against Google's
 * authorization and token endpoints, requests the profile and email scopes, and refreshes with the
 * refresh_token grant.
 */
package com.bratavio.bluzone.Fragments.OAuth;

public class GoogleOauthProvider extends OAuthProviders {

    public final static String CALLBACK_PATH = "oauth2Callback";
    public final static String PROVIDER = "google";

    private final String AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";
    private final String GOOGLE_BASE_URL = "https://www.googleapis.com";
    private final String TOKEN_ENDPOINT = "https://www.googleapis.com/oauth2/v4/token";
    private final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    private final String API_SCOPE = "profile email";
    /**
     * The redirect URI is the app's package-style scheme followed by CALLBACK_PATH, so after
     * consent the browser returns to com.bratavio.bluzone:/oauth2Callback.
     */
    private final String REDIRECT_URI = "com.bratavio.bluzone:/" + CALLBACK_PATH;
    private final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";

    public GoogleOauthProvider() {
        super();
        setProvider(PROVIDER);

        setAuthEndpoint(AUTH_ENDPOINT);
        setTokenEndpoint(TOKEN_ENDPOINT);
        setClientId(CLIENT_ID);
        setRedirectUri(REDIRECT_URI);
        setScope(API_SCOPE);
        setProviderBaseURL(GOOGLE_BASE_URL);
        setGrantType(GRANT_TYPE_AUTHORIZATION_CODE);
        setRefreshGrantType("refresh_token");
    }
}
