/*
 * Configures the OAuth provider used for company single sign-on. It runs an authorization-code
 * flow against one federation server and requests only the offline_access scope, so that a refresh
 * token can be issued. Refresh requests use the refresh_token grant.
 */
package com.bratavio.bluzone.Fragments.OAuth;

public class AccentureOAuthProvider extends OAuthProviders {

    public final static String CALLBACK_PATH = "oauth2Callback";
    public final static String PROVIDER = "accenture";

    private final String AUTH_ENDPOINT = "https://federation-sts.sso-provider.example/oauth/ls/connect/authorize";
    private final String BASE_URL = "https://federation-sts.sso-provider.example";
    private final String TOKEN_ENDPOINT = "https://federation-sts.sso-provider.example/oauth/ls/connect/token";
    private final String CLIENT_ID = "";
    private final String API_SCOPE = "offline_access";
    private final String REDIRECT_URI = "com.bratavio.bluzone:/accentureCallback";
    private final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";

    /**
     * All settings are applied in the constructor. An instance is therefore ready for
     * OAuthFragment to give a callback and start, with no further setup.
     */
    public AccentureOAuthProvider() {
        super();
        setProvider(PROVIDER);

        setAuthEndpoint(AUTH_ENDPOINT);
        setTokenEndpoint(TOKEN_ENDPOINT);
        setClientId(CLIENT_ID);
        setRedirectUri(REDIRECT_URI);
        setScope(API_SCOPE);
        setProviderBaseURL(BASE_URL);
        setGrantType(GRANT_TYPE_AUTHORIZATION_CODE);
        setRefreshGrantType("refresh_token");
    }
}
