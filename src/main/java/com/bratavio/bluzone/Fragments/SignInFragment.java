/*
 * Runs the sign-in screen: it inflates the form, wires each button and keyboard action, and on
 * creation restores a saved server URL, saved username and password, and an OAuth refresh token
 * from SecureStorage. Sign-in, sign-up and token refresh all hand success to transitionToBluzone,
 * which saves the typed credentials and asks the host SignInActivity to move on. The visibility of
 * mEmailField serves as the sign-up mode flag shared by signUp and cancelSignUp. mSecureStorage is
 * assigned in loadCredentials and later written by validURLText, transitionToBluzone and the
 * server dialog, so onCreateView must have run first.
 */
package com.bratavio.bluzone.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bratavio.bluzone.Fragments.OAuth.OAuthFragment;
import com.bratavio.bluzone.Fragments.OAuth.OAuthProviders;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.SignInActivity;
import com.bratavio.bluzone.Utils.Logger;
import com.bratavio.sdk.cloud.BluzoneClient;
import com.bratavio.sdk.cloud.SecureStorage;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.Callback;
import com.bratavio.sdk.cloud.callbacks.UserCallback;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SignInFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The visibility of mEmailField is the only record of sign-up mode: signUp shows the field to
     * enter that mode, and cancelSignUp hides it to leave it.
     */
    EditText mEmailField;
    EditText mUsernameField;
    EditText mPasswordField;
    /**
     * Holds the server base URL; validURLText reads it and applies it before every sign-in or
     * sign-up request.
     */
    EditText mURLField;
    EditText mPasswordConfirmationField;

    Button mSignInButton;
    Button mSignUpButton;
    Button mCancelButton;
    Button mTermsButton;
    Button mOAuthButton;

    /**
     * Must be checked before signUp will call User.SignUp; otherwise the switch is only shaken.
     */
    Switch mTermsSwitch;

    ProgressBar mAuthBar;

    ImageView mImageView;

    GestureDetector mGestureDetector;

    /**
     * Kept so that showServerDialog can skip opening a second dialog while this one is still
     * showing.
     */
    AlertDialog mServerOverrideDialog;

    /**
     * Assigned in loadCredentials and read under the keys "un", "pw", "url", "refresh" and
     * "provider"; it stays null if its construction throws there.
     */
    SecureStorage mSecureStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_new, container, false);

        mUsernameField = view.findViewById(R.id.usnameTextField);
        mEmailField = view.findViewById(R.id.emailTextField);
        mPasswordField = view.findViewById(R.id.passwordTextField);
        mPasswordConfirmationField = view.findViewById(R.id.passwordConfirmationText);

        mURLField = view.findViewById(R.id.urlTextField);

        mSignInButton = view.findViewById(R.id.signInButton);
        mSignUpButton = view.findViewById(R.id.signUpButton);
        mCancelButton = view.findViewById(R.id.cancelButton);
        mOAuthButton = view.findViewById(R.id.oauthButton);
        mTermsButton = view.findViewById(R.id.termsButton);

        mTermsSwitch = view.findViewById(R.id.termsSwitch);

        mAuthBar = view.findViewById(R.id.progress);

        // The progress bar starts hidden; loadCredentials shows it again if it finds a refresh
        // token.
        mAuthBar.setVisibility(View.GONE);

        mSignInButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mTermsButton.setOnClickListener(this);
        mOAuthButton.setOnClickListener(this);

        // In sign-in mode the GO action on the password field signs in; signUp changes this field
        // to NEXT so that GO then comes from the confirmation field.
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    hideKeyboard(mPasswordField);
                    signIn();
                    return true;
                }

                return false;
            }
        });

        mPasswordConfirmationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    hideKeyboard(mPasswordConfirmationField);
                    signUp();
                    return true;
                }

                return false;
            }
        });

        // Runs after the views are bound because it writes to mURLField, the username and password
        // fields and mAuthBar, and it calls enableUI.
        loadCredentials();

        mImageView = view.findViewById(R.id.logo_image);

        return view;
    }

    /**
     * Loads saved credentials from secure storage and, if a refresh token
     * was saved, signs in again through the saved OAuth provider
     */
    private void loadCredentials() {

        try {
            // Any exception in this block, including one from creating the storage, is logged at
            // info level and skips the rest of the restore.
            mSecureStorage = new SecureStorage(getActivity().getApplicationContext());

            String username = mSecureStorage.getValue("un");
            String password = mSecureStorage.getValue("pw");
            String url = mSecureStorage.getValue("url");
            String refresh = mSecureStorage.getValue("refresh");
            String provider = mSecureStorage.getValue("provider");

            // if a url was saved, use it as the base url
            if (url != null) BluzoneClient.getInstance().overrideBaseUrl(url);
            // Shows whichever base URL the client now holds, either the saved override applied
            // above or the client's default.
            mURLField.setText(BluzoneClient.getInstance().getBaseUrl());

            // The form is prefilled only when both values were saved.
            if ((username != null) && (password != null)) {
                mUsernameField.setText(username);
                mPasswordField.setText(password);
            }

            // A saved refresh token starts a silent OAuth re-authentication, with the buttons
            // disabled and the progress bar shown until a callback arrives.
            if (refresh != null) {
                mAuthBar.setVisibility(View.VISIBLE);
                enableUI(false);

                // if there is a refresh token that means we need to authenticate using an OAuth provider
                OAuthProviders authProvider = OAuthProviders.ForProvider(provider);
                authProvider.setCallback(new OAuthProviders.authorizationCallback() {
                    @Override
                    public void onComplete(String accessToken, String refreshToken, String providerName) {
                        // The returned tokens are not used here; the progress bar is not hidden in
                        // this method because transitionToBluzone hides it.
                        enableUI(true);
                        transitionToBluzone();
                    }

                    @Override
                    public void onFail(com.bratavio.sdk.cloud.Error error) {
                        mAuthBar.setVisibility(View.GONE);
                        enableUI(true);
                        getListener().onShowSnackBar(SignInFragment.this, false, error.getMessage());
                    }
                });

                authProvider.refresh(refresh, getContext());
            }
        } catch (Exception e) {
            Logger.i("SignInFragment", Log.getStackTraceString(e));
        }
    }

    /**
     * Captures button clicks
     *
     * @param v button view
     */
    @Override
    public void onClick(View v) {

        // The checks are separate ifs, but each button is a distinct view, so a click matches at
        // most one branch.
        if (v == mSignInButton) {
            signIn();
        }

        if (v == mSignUpButton) {
            signUp();
        }

        if (v == mCancelButton) {
            cancelSignUp();
        }

        if (v == mTermsButton) {
            showTermsPage();
        }

        if (v == mOAuthButton) {
            showOauth();
        }
    }

    /**
     * Displays the oauth view
     */
    private void showOauth() {
        OAuthFragment fragment = new OAuthFragment();
        getListener().onTransitionToFragment(this, fragment);
    }

    /**
     * Opens the OAuth screen with a message for it to show; signIn uses this when the error points
     * to a remote provider.
     */
    private void showOauth(String authError) {
        OAuthFragment fragment = OAuthFragment.newInstance(authError);
        getListener().onTransitionToFragment(this, fragment);
    }

    /**
     * Shows terms and conditions in browser
     */
    private void showTermsPage() {
        // Opens the terms page in whatever app handles ACTION_VIEW for that URI, usually a
        // browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://cloud.example/console/#/terms")));
    }

    /**
     * Enables or disables the sign in, sign up and cancel buttons to
     * either stop or continue user input
     *
     * @param enabled enable ui buttons boolean
     */
    private void enableUI(boolean enabled) {

        // Only these three buttons are toggled; the OAuth and terms buttons stay usable while a
        // request runs.
        mSignInButton.setEnabled(enabled);
        mSignUpButton.setEnabled(enabled);
        mCancelButton.setEnabled(enabled);
    }

    /**
     * Hides on screen keyboard
     *
     * @param editText edit text whose window the keyboard belongs to
     */
    private void hideKeyboard(EditText editText) {

        // Requires the fragment to be attached, because getActivity supplies the system service.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context
                        .INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Signs in user with username and password
     */
    private void signIn() {

        // The checks short-circuit in order: an empty username shakes that field and stops, so the
        // password is not checked. validURLText runs last and applies and saves the URL before the
        // request is sent.
        if (validTextView(mUsernameField) && validTextView(mPasswordField) && validURLText
                (mURLField)) {

            mAuthBar.setVisibility(View.VISIBLE);
            enableUI(false);

            User.SignIn(
                    mUsernameField.getText().toString(),
                    mPasswordField.getText().toString(),
                    getActivity().getApplicationContext(),
                    new UserCallback() {
                        @Override
                        public void onComplete(User user, com.bratavio.sdk.cloud.Error error) {

                            // The buttons are re-enabled before branching; on success the progress
                            // bar stays visible until transitionToBluzone hides it.
                            enableUI(true);

                            if (error == null) {

                                transitionToBluzone();

                            } else {

                                mAuthBar.setVisibility(View.GONE);

                                // Errors whose message contains either phrase send the user to the
                                // OAuth screen with a hint; they get no snackbar and no
                                // failed-login event.
                                if (error.getMessage().contains("The validated object is null") || error.getMessage()
                                        .contains("remote provider")) {
                                    showOauth("Select the appropriate remote provider and try " +
                                            "authentication again");
                                    return;
                                }

                                // Only the remaining failures are logged as failed logins and
                                // shown in a snackbar.
                                Answers.getInstance().logLogin(new LoginEvent()
                                        .putSuccess(false)
                                        .putCustomAttribute("error", error.getMessage()));
                                getListener().onShowSnackBar(
                                        SignInFragment.this, false, error.getMessage());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows the sign up fields, or creates a new user when they are already shown
     */
    private void signUp() {

        // The first press only switches the form into sign-up mode; no request is sent until the
        // button is pressed again with the email field showing.
        if (!(mEmailField.getVisibility() == View.VISIBLE)) {
            mEmailField.setVisibility(View.VISIBLE);
            mUsernameField.setVisibility(View.GONE);
            mSignInButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.VISIBLE);
            mPasswordConfirmationField.setVisibility(View.VISIBLE);
            mTermsButton.setVisibility(View.VISIBLE);
            mTermsSwitch.setVisibility(View.VISIBLE);
            // Moves the GO action from the password field to the confirmation field, so the
            // keyboard submits the sign-up from the last field.
            mPasswordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mPasswordConfirmationField.setImeOptions(EditorInfo.IME_ACTION_GO);
            mOAuthButton.setVisibility(View.GONE);

        } else {
            // All four checks must pass in order, and each empty field is shaken; the URL is then
            // applied and saved as a side effect.
            if (validTextView(mEmailField) && validTextView(mPasswordField) &&
                    validTextView(mPasswordConfirmationField) && validURLText
                    (mURLField)) {
                // When the passwords differ, both fields shake and nothing is sent.
                if (!mPasswordConfirmationField.getText().toString().equals(
                        mPasswordField.getText().toString())) {

                    shakeView(mPasswordField);
                    shakeView(mPasswordConfirmationField);

                } else if (!mTermsSwitch.isChecked()) {
                    shakeView(mTermsSwitch);
                } else {

                    // Unlike signIn, the progress bar is not shown during this request.
                    enableUI(false);

                    // The email text is passed as both of the first two arguments.
                    User.SignUp(
                            mEmailField.getText().toString(),
                            mEmailField.getText().toString(),
                            mPasswordField.getText().toString(),
                            getActivity().getApplicationContext(),
                            new Callback() {
                                @Override
                                public void onComplete(boolean success, com.bratavio.sdk.cloud.Error error) {

                                    enableUI(true);

                                    if (error == null) {
                                        // On success the email is copied into the username field
                                        // and the form returns to sign-in mode, ready for the new
                                        // account to sign in.
                                        mUsernameField.setText(mEmailField.getText());
                                        cancelSignUp();
                                        getListener().onShowSnackBar(SignInFragment.this, true, getSafeString(
                                                R.string.account_created));
                                    } else {
                                        getListener().onShowSnackBar(SignInFragment.this, false, error.getMessage());
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Checks for non-empty text within specified edit text fields
     *
     * @param editText EditText to check
     * @return boolean non-empty field
     */
    private boolean validTextView(EditText editText) {

        // Only an empty string fails; whitespace such as " " counts as valid.
        if (editText.getText().toString().isEmpty()) {
            shakeView(editText);
            return false;
        }

        return true;
    }

    /**
     * Sets and saves the base url from the url field, using the default
     * url when the field is empty
     *
     * @param editText EditText holding the url
     * @return boolean whether the url could be set
     */
    private boolean validURLText(EditText editText) {

        try {
            // An empty field resets the client to the default server and saves that URL.
            if (editText.getText().toString().isEmpty()) {
                // revert to default url
                BluzoneClient.getInstance().overrideBaseUrl("https://cloud.example");
                mSecureStorage.setAlias("url", "https://cloud.example");

            } else {

                String url = editText.getText().toString();

                // a plain name is taken as a subdomain of the default host
                if (url.matches("[A-Za-z0-9]*")) {
                    url = "https://" + url + ".cloud.example";
                }

                BluzoneClient.getInstance().overrideBaseUrl(url);
                mSecureStorage.setAlias("url", url);
            }

            // Any exception from overrideBaseUrl or setAlias shows the snackbar and returns false,
            // which stops the sign-in or sign-up that called this method.
            return true;
        } catch (Exception e) {
            getListener().onShowSnackBar(
                    SignInFragment.this, false, "Cannot set URL, check format");
            return false;
        }
    }

    /**
     * Initiates a shake animation on a view
     *
     * @param view view to shake
     */
    private void shakeView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
    }

    /**
     * Cancel sign up process
     */
    private void cancelSignUp() {

        // Does nothing unless sign-up mode is showing; otherwise it undoes each visibility and IME
        // change made by signUp.
        if (mEmailField.getVisibility() == View.VISIBLE) {

            mEmailField.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mSignInButton.setVisibility(View.VISIBLE);
            mUsernameField.setVisibility(View.VISIBLE);
            mPasswordConfirmationField.setVisibility(View.GONE);
            mTermsButton.setVisibility(View.GONE);
            mTermsSwitch.setVisibility(View.GONE);
            mPasswordField.setImeOptions(EditorInfo.IME_ACTION_GO);
            mPasswordConfirmationField.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
            mOAuthButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Transitions from sign in to bluzone view after sign in completes
     */
    private void transitionToBluzone() {

        // The field values are saved through a Handler on the calling thread's looper, so the
        // writes run after the current callback returns.
        if (mSecureStorage != null) {
            // save the credentials to secure storage
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mSecureStorage.setAlias("un", mUsernameField.getText().toString());
                    mSecureStorage.setAlias("pw", mPasswordField.getText().toString());
                }
            });
        }

        mAuthBar.setVisibility(View.GONE);

        // Every call here counts as a successful login, including one reached through the OAuth
        // refresh path.
        Answers.getInstance().logLogin(new LoginEvent().putSuccess(true));

        // Stops if the fragment has been detached, because both the UI-thread post and the cast
        // below need the activity.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Navigation happens only when the SDK reports a current user, and it requires the
                // host activity to be a SignInActivity.
                if (User.getCurrentUser() != null) {

                    ((SignInActivity) getActivity()).transitionToBluzone();
                }
            }
        });
    }

    /**
     * Lets the server URL be replaced by hand, starting from the current base URL. Unlike
     * validURLText, this dialog does not expand plain names into subdomains.
     */
    private void showServerDialog() {

        // Returns early if this dialog is already on screen, so repeated triggers never stack
        // dialogs.
        if ((mServerOverrideDialog != null) && (mServerOverrideDialog.isShowing())) return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("Change Server");

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(BluzoneClient.getInstance().getBaseUrl());
        input.setHint("Server URL Override");
        alertBuilder.setView(input);

        alertBuilder.setPositiveButton("Override", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The raw text is applied and saved; a format error shows the snackbar and
                    // leaves the previous URL in place.
                    BluzoneClient.getInstance().overrideBaseUrl(input.getText().toString());
                    mSecureStorage.setAlias("url", input.getText().toString());
                } catch (Exception e) {

                    getListener().onShowSnackBar(
                            SignInFragment.this, false, "Cannot set URL, check format");
                }
            }
        });

        alertBuilder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Clearing passes null to both the client and the storage, so what the base
                    // URL becomes depends on how the client handles null.
                    BluzoneClient.getInstance().overrideBaseUrl(null);
                    mSecureStorage.setAlias("url", null);
                } catch (Exception ignored) {
                }

                // Only this button cancels the dialog explicitly; the positive button relies on
                // the dialog closing itself.
                dialog.cancel();
            }
        });

        mServerOverrideDialog = alertBuilder.create();
        mServerOverrideDialog.show();
    }

    /**
     * Looks for an updated version of the app and prompts if available
     */
    private void checkForNewVersion() {

        // Makes a blocking HTTP request, so it has to run off the main thread. It parses the JSON
        // reply and compares the text after the first "-" in its "version" field with the local
        // number. Any failure, such as a network error, a missing key or no "-", is caught and
        // logged.
        try {

            // ask appho.st for the latest published version
            URL url = new URL("https://appho.st/api/get_current_version/?u=YOUR_USER_ID&a=YOUR_APP_ID&platform=android");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            InputStream response = (InputStream) connection.getContent();
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(new InputStreamReader(response));
            JsonObject rootObject = root.getAsJsonObject();

            // For example, a version of "2.0-205" splits into "2.0" and "205", and index 1 gives
            // "205".
            String remoteVersion = rootObject.get("version").getAsString().split("-")[1];

            int remoteVersionNum = Integer.parseInt(remoteVersion);

            // This local number is compared against the remote one; for example, 205 > 201 shows
            // the dialog, while 201 does not.
            int versionNum = 201;

            if (remoteVersionNum > versionNum) {

                if (getActivity() == null) {
                    return;
                }

                // The dialog is built on the UI thread because this method may be running on a
                // background thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNewVersionDialog();
                    }
                });
            }
        } catch (Exception e) {

            Logger.e("SignIn", Log.getStackTraceString(e));
        }
    }

    /**
     * Asks whether to download the newer build; the positive button opens the download page and
     * the negative button only dismisses the dialog.
     */
    private void showNewVersionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_version);
        builder.setMessage(R.string.new_version_message);

        // Add the buttons
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // open device browser
                downloadNewVersion();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void downloadNewVersion() {

        // Opens the download page in whatever app handles ACTION_VIEW for that URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/demos/android")));
    }

    /**
     * Returning true from onDown marks the down event as handled, so a detector using this
     * listener keeps receiving the later events of the gesture.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
