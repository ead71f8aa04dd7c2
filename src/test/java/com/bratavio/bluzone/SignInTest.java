/*
 * Robolectric tests that drive the sign-in screen end to end. Each test launches the app through
 * Host with the launcher intent, fills fields and presses buttons with helpers inherited from
 * AppRun (type, click, signIn, pressShakes, appears), then checks User, BluzoneClient and
 * SecureStorage. The portal object from AppRun is seeded with addAccount before any sign-in, and
 * its baseUrl is typed into the URL field so requests reach it. endProcess clears the static user
 * and client while SecureStorage keeps its values, so a relaunch sees saved credentials or a saved
 * refresh token. The OAuth tests point the client at the portal before opening the OAuth screen
 * and deliver the browser's return through redirectWithCode.
 */
package com.bratavio.bluzone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import com.bratavio.sdk.cloud.BluzoneClient;
import com.bratavio.sdk.cloud.SecureStorage;
import com.bratavio.sdk.cloud.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppRun {

    @Test
    public void launchOpensSignInWithoutUserAndMainWithOne() {
        // With no current user, the activity that Host.follow reaches from a fresh launch must be
        // the sign-in screen.
        assertTrue(Host.follow(Host.launch(Host.launcherIntent())) instanceof SignInActivity);

        portal.addAccount("ann", "ann@example.com", "secret");
        // After signIn sets a current user, the same launch must reach MainActivity instead.
        signIn("ann", "secret");
        assertTrue(Host.follow(Host.launch(Host.launcherIntent())) instanceof MainActivity);
    }

    @Test
    public void recreatedSignInShowsOneSignInScreen() {
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        // recreate destroys this instance and builds a new one, so the signIn reference now points
        // at the old activity.
        signIn.recreate();
        Host.settle();
        // The shadow holds the controller in its private "controller" field, and reading it by
        // reflection gives the rebuilt instance.
        FragmentActivity again = ((ActivityController<FragmentActivity>) ReflectionHelpers.getField(shadowOf(signIn), "controller")).get();
        // Android restores fragments on recreate, so a restored fragment plus a newly added one
        // would count 2 here.
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.sign_in_container).count());
    }

    @Test
    public void signInSavesCredentialsAndOpensOverview() throws Exception {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");

        assertTrue(main instanceof MainActivity);
        // After sign-in the returned activity is MainActivity, and the signed-in user is the
        // account that was typed in.
        assertEquals("ann", User.getCurrentUser().getUsername());
        assertNotNull(main.findViewById(R.id.blufiRing));
        SecureStorage storage = new SecureStorage(main);
        // Sign-in is expected to save the username, password and server address under the keys
        // "un", "pw" and "url", which the reopening test reads back into the form.
        assertEquals("ann", storage.getValue("un"));
        assertEquals("secret", storage.getValue("pw"));
        assertEquals(portal.baseUrl(), storage.getValue("url"));
    }

    @Test
    public void signInErrors() {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));

        // An empty field shakes and nothing is sent.
        type(signIn, R.id.usnameTextField, "");
        // pressShakes returns true when pressing the button shakes the given field; here the empty
        // username must be refused before any request.
        assertTrue(pressShakes(signIn, R.id.signInButton, R.id.usnameTextField));

        // A wrong password shows the server's message and stays on sign-in.
        type(signIn, R.id.usnameTextField, "ann");
        type(signIn, R.id.passwordTextField, "wrong");
        type(signIn, R.id.urlTextField, portal.baseUrl());
        click(signIn, R.id.signInButton);
        // The error arrives asynchronously, so waitFor polls until some on-screen text contains
        // "password", compared case-insensitively.
        Host.waitFor(() -> Host.screenTexts(signIn).stream().anyMatch(t -> t.toLowerCase().contains("password")));
        assertNull(User.getCurrentUser());
        // The sign-in button must be enabled again after the failure so the user can retry.
        assertTrue(signIn.findViewById(R.id.signInButton).isEnabled());
    }

    @Test
    public void urlFieldTakesDefaultSubdomainOrAddress() {
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        type(signIn, R.id.usnameTextField, "ann");
        type(signIn, R.id.passwordTextField, "secret");

        // An empty URL field must fall back to the default cloud host.
        type(signIn, R.id.urlTextField, "");
        click(signIn, R.id.signInButton);
        // The base URL is asserted right after the click with no wait, so it has to be set while
        // the click is handled.
        assertTrue(BluzoneClient.getInstance().getBaseUrl().startsWith("https://cloud.example"));

        type(signIn, R.id.urlTextField, "acme");
        click(signIn, R.id.signInButton);
        assertTrue(BluzoneClient.getInstance().getBaseUrl().startsWith("https://acme.cloud.example"));

        // A full address is used as typed.
        type(signIn, R.id.urlTextField, portal.baseUrl());
        click(signIn, R.id.signInButton);
        assertTrue(BluzoneClient.getInstance().getBaseUrl().startsWith(portal.baseUrl()));
    }

    @Test
    public void createAccountThenSignIn() {
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        click(signIn, R.id.signUpButton);
        // Sign-up mode shows the email field that sign-in mode hides.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.emailTextField).getVisibility());

        type(signIn, R.id.emailTextField, "bob@example.com");
        type(signIn, R.id.passwordTextField, "pw1");
        type(signIn, R.id.passwordConfirmationText, "pw2");
        type(signIn, R.id.urlTextField, portal.baseUrl());
        // Passwords "pw1" and "pw2" differ, so the confirmation field shakes. It is checked before
        // the terms switch, which is still off.
        assertTrue(pressShakes(signIn, R.id.signUpButton, R.id.passwordConfirmationText));

        type(signIn, R.id.passwordConfirmationText, "pw1");
        // With the passwords matching, the unchecked terms switch is the next field to shake.
        assertTrue(pressShakes(signIn, R.id.signUpButton, R.id.termsSwitch));

        ((Switch) signIn.findViewById(R.id.termsSwitch)).setChecked(true);
        click(signIn, R.id.signUpButton);
        // Success returns to the sign-in form, prefilled with the new account.
        Host.waitFor(() -> signIn.findViewById(R.id.emailTextField).getVisibility() == View.GONE);
        // The new account's email is put in the username field.
        assertEquals("bob@example.com", ((EditText) signIn.findViewById(R.id.usnameTextField)).getText().toString());

        click(signIn, R.id.signInButton);
        Host.waitFor(() -> User.getCurrentUser() != null);
        // A freshly created account is expected to have exactly one project.
        assertEquals(1, User.getCurrentUser().getAvailableProjects().size());
    }

    @Test
    public void cancelSignUpAndTermsPage() {
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        click(signIn, R.id.signUpButton);
        click(signIn, R.id.cancelButton);
        // Cancel must leave sign-up mode: the email field is hidden and the sign-in button is
        // back.
        assertEquals(View.GONE, signIn.findViewById(R.id.emailTextField).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.signInButton).getVisibility());

        click(signIn, R.id.signUpButton);
        click(signIn, R.id.termsButton);
        // getNextStartedActivity returns the intent the activity started, here a browser view of a
        // URL containing "terms".
        Intent terms = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getData().toString().contains("terms"));
    }

    @Test
    public void reopeningRestoresSavedCredentials() {
        portal.addAccount("ann", "ann@example.com", "secret");
        signIn("ann", "secret");
        // Signing out clears the current user but leaves the saved credentials, which the next
        // launch must put back into the form.
        User.getCurrentUser().signOut();

        Activity again = Host.follow(Host.launch(Host.launcherIntent()));
        assertEquals("ann", ((EditText) again.findViewById(R.id.usnameTextField)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.passwordTextField)).getText().toString());
        assertEquals(portal.baseUrl(), ((EditText) again.findViewById(R.id.urlTextField)).getText().toString());
    }

    @Test
    public void googleSignInFromOAuthScreen() {
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        type(signIn, R.id.urlTextField, portal.baseUrl());
        // The client is pointed at the portal before the OAuth screen opens, so the authorization
        // and the code exchange go to it.
        BluzoneClient.getInstance().overrideBaseUrl(portal.baseUrl());
        click(signIn, R.id.oauthButton);
        // The Google button is a frame around the button a person taps.
        ((ViewGroup) signIn.findViewById(R.id.google_button)).getChildAt(0).performClick();

        // The Google button opens the authorization page in a browser, asking for an authorization
        // code through response_type=code.
        Intent authorization = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, authorization.getAction());
        assertEquals("code", authorization.getData().getQueryParameter("response_type"));

        // Once the code comes back, the user is signed in and the sign-in screen finishes into
        // MainActivity.
        redirectWithCode(signIn, "ann");
        assertEquals("ann", User.getCurrentUser().getUsername());
        assertTrue(Host.follow(signIn) instanceof MainActivity);

        // A new process signs in again with the saved refresh token.
        assertTrue(relaunchSignsInAgain("ann") instanceof MainActivity);
    }

    @Test
    public void companySignOn() {
        portal.addAccount("ann", "ann@acme.com", "secret");
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        BluzoneClient.getInstance().overrideBaseUrl(portal.baseUrl());
        click(signIn, R.id.oauthButton);

        // An answer with no '@' gives no domain, so no provider is chosen.
        answerSsoPrompt(signIn, "no-at-sign");
        assertNull(((SignInActivity) signIn).getProvider());

        // A domain with no known provider shows a "No provider" message.
        answerSsoPrompt(signIn, "ann@unknown.com");
        assertTrue(Host.screenTexts(signIn).stream().anyMatch(t -> t.contains("No provider")));

        // A domain with a known provider starts its authorization, finished here by the same
        // redirect.
        answerSsoPrompt(signIn, "ann@accenture.com");
        redirectWithCode(signIn, "ann");
        assertEquals("ann", User.getCurrentUser().getUsername());
        assertTrue(Host.follow(signIn) instanceof MainActivity);
        assertTrue(relaunchSignsInAgain("ann") instanceof MainActivity);
    }

    @Test
    public void refusedRefreshTokenEndsOnSignInWithTheError() throws Exception {
        portal.addAccount("ann", "ann@example.com", "secret");
        SecureStorage storage = new SecureStorage(RuntimeEnvironment.getApplication());
        // A refresh token the portal never issued, stored with a provider, makes the next launch
        // try to refresh it and be refused.
        storage.setAlias("refresh", "never-issued");
        storage.setAlias("provider", "google");

        // The aliases were written in this process, so the process is ended first; the launch that
        // follows then finds them in storage.
        endProcess();
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        // The server's "Bad Request" error must be shown, no user is set, and the screen stays
        // open and usable.
        assertTrue(appears(signIn, "Bad Request"));
        assertNull(User.getCurrentUser());
        assertTrue(signIn.findViewById(R.id.signInButton).isEnabled());
        assertFalse(signIn.isFinishing());
    }

    /** Ends the process, launches the app again, and checks that the same user is signed in, in a new portal session. */
    private Activity relaunchSignsInAgain(String username) {
        // Counting the portal's sessions before and after shows that the relaunch opened exactly
        // one new session, not reused the old user object.
        long sessions = portal.sessions(username);
        endProcess();
        Activity signIn = Host.follow(Host.launch(Host.launcherIntent()));
        // The sign-in screen finishes itself once the saved refresh token has signed the user in.
        Host.waitFor(signIn::isFinishing);
        assertEquals(username, User.getCurrentUser().getUsername());
        assertEquals(sessions + 1, portal.sessions(username));
        return Host.follow(signIn);
    }

    /**
     * Ends the app's process as Android does: the signed-in user and the cloud client go, the
     * secure storage stays. The new client is pointed at the portal replacement again.
     */
    private void endProcess() {
        // Clearing both static fields makes the next getInstance build a new client, as it would
        // in a new process.
        ReflectionHelpers.setStaticField(User.class, "mCurrentUser", null);
        ReflectionHelpers.setStaticField(BluzoneClient.class, "sInstance", null);
        // The base URL override was held by the discarded client, so the new one is pointed at the
        // portal again.
        BluzoneClient.getInstance().overrideBaseUrl(portal.baseUrl());
    }

    private void answerSsoPrompt(Activity signIn, String email) {
        click(signIn, R.id.sso_button);
        // The SSO button shows a dialog whose view is the email EditText, answered here through
        // its positive button.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(prompt).getView();
        input.setText(email);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the answer be processed before the caller checks the result.
        Host.settle();
    }

    /** The browser returns to the app's redirect scheme with an authorization code. */
    private void redirectWithCode(Activity signIn, String username) {
        // The redirect uses the app's own scheme, with a code the portal issued for that user.
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.bratavio.bluzone:/oauth2Callback?code=" + portal.oauthCode(username)));
        // onNewIntent is protected in Activity, so it is called by reflection to deliver the
        // redirect to the running screen.
        ReflectionHelpers.callInstanceMethod(signIn, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, redirect));
        // Sign-in is complete only when the user is set and the screen has finished.
        Host.waitFor(() -> User.getCurrentUser() != null && signIn.isFinishing());
    }
}
