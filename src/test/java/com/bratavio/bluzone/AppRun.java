package com.bratavio.bluzone;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.bratavio.bluzone.Fragments.OAuth.OAuthProviders;
import com.bratavio.sdk.cloud.BluzoneClient;
import com.bratavio.sdk.cloud.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.KeyStoreProvider;
import standin.PortalServer;

/**
 * Runs the app as the host would, against a fresh portal replacement for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected PortalServer portal;

    @Before
    public void startHost() throws Exception {
        KeyStoreProvider.install();
        portal = new PortalServer();
        portal.start();
        OAuthProviders.overrideTokenEndpoint(portal.tokenEndpoint());
    }

    @After
    public void stopHost() {
        // The SDK keeps the signed-in user and the base URL in statics, which outlive a test.
        if (User.getCurrentUser() != null) User.getCurrentUser().signOut();
        BluzoneClient.getInstance().overrideBaseUrl(null);
        OAuthProviders.overrideTokenEndpoint(null);
        portal.stop();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** Launches the app, signs in on its sign-in screen and returns the activity reached. */
    protected Activity signIn(String username, String password) {
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        type(signIn, R.id.usnameTextField, username);
        type(signIn, R.id.passwordTextField, password);
        type(signIn, R.id.urlTextField, portal.baseUrl());
        click(signIn, R.id.signInButton);
        Host.waitFor(() -> User.getCurrentUser() != null && signIn.isFinishing());
        return Host.follow(signIn);
    }

    /** Presses a button and tells whether the field then shakes. */
    protected static boolean pressShakes(Activity activity, int button, int field) {
        activity.findViewById(button).performClick();
        return activity.findViewById(field).getAnimation() != null;
    }

    /** Waits for the text (a snackbar's, say) to be shown, and tells whether it was. */
    protected static boolean appears(Activity activity, String text) {
        boolean[] seen = {false};
        Host.waitFor(() -> seen[0] |= shows(activity, text));
        return seen[0];
    }

    protected static boolean shows(Activity activity, String text) {
        return Host.screenTexts(activity).stream().anyMatch(t -> t.contains(text));
    }
}
