/*
 * Shows the sign-in screen and drives an OAuth login from it. A button click picks an
 * OAuthProviders subclass, and performOAuthProcess attaches a callback, registers the provider
 * with the hosting SignInActivity and starts it. On success the callback saves the username,
 * refresh token and provider name to SecureStorage and moves on; on failure it re-enables the
 * buttons and shows the error. An error message passed through newInstance is shown as a snackbar
 * once the view exists. The host must be SignInActivity, because getActivity() is cast to that
 * class.
 */
package com.bratavio.bluzone.Fragments.OAuth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.SignInActivity;
import com.bratavio.sdk.cloud.SecureStorage;
import com.bratavio.sdk.cloud.User;
import com.google.android.gms.common.SignInButton;

public class OAuthFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = OAuthFragment.class.getSimpleName();

    Button ssoButton;
    SignInButton googleButton;
    ProgressBar progressBar;
    String errorMessage;

    /**
     * The message is stored under the "message" key and read back in onCreate. A null message
     * leaves errorMessage null, so no snackbar is shown.
     */
    public static OAuthFragment newInstance(String message) {
        OAuthFragment fragment = new OAuthFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getString("message") != null) {
            errorMessage = getArguments().getString("message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oauth, container, false);

        googleButton = view.findViewById(R.id.google_button);
        googleButton.setOnClickListener(this);

        ssoButton = view.findViewById(R.id.sso_button);
        ssoButton.setOnClickListener(this);

        progressBar = view.findViewById(R.id.oauthProgress);

        if (errorMessage != null) {
            getListener().onShowSnackBar(this, false, errorMessage);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // A new provider is built for every click, so the callback from an earlier attempt is
        // never reused.
        if (v == googleButton) {
            GoogleOauthProvider googleOauthProvider = new GoogleOauthProvider();
            performOAuthProcess(googleOauthProvider);
        }

        if (v == ssoButton) {
            showSSOEmailPrompt();
        }
    }

    private void showSSOEmailPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Single Sigh On");
        builder.setMessage("if your organization uses Single Sign On (SSO) with Bluzone. Please log in using your SSO credentials.");

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        input.setHint("Company email");
        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = input.getText().toString();
                handleSSOAuthWithEmail(email);
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    private void handleSSOAuthWithEmail(String email) {
        // Input that is empty or has no @ is ignored silently: the dialog closes and no provider
        // starts.
        if (email.isEmpty() || !email.contains("@")) {
            return;
        }

        // Routing matches a substring of the whole lowercased address. Any address that contains
        // the provider name anywhere, for example in its domain, selects the SSO provider.
        if (email.toLowerCase().contains("accenture".toLowerCase())) {
            performOAuthProcess(new AccentureOAuthProvider());
        } else {
            getListener().onShowSnackBar(this, false, "No provider is configured for bluzone to authenticate against");
        }
    }

    private void performOAuthProcess(OAuthProviders provider) {
        // The buttons stay disabled until onFail runs, so a second flow cannot start while one is
        // in progress; onComplete does not re-enable them.
        googleButton.setEnabled(false);
        ssoButton.setEnabled(false);

        provider.setCallback(new OAuthProviders.authorizationCallback() {
            @Override
            public void onComplete(String accessToken, String refreshToken, String providerName) {
                transitionToBluzone(refreshToken, providerName);
            }

            @Override
            public void onFail(com.bratavio.sdk.cloud.Error error) {
                progressBar.setVisibility(View.GONE);
                ssoButton.setEnabled(true);
                googleButton.setEnabled(true);
                getListener().onShowSnackBar(OAuthFragment.this, false, error.getMessage());
            }
        });

        ((SignInActivity) getActivity()).setProvider(provider);
        // The callback and the activity's reference are both set before start, so they are in
        // place by the time the flow can report a result.
        provider.start(getContext());

        progressBar.setVisibility(View.VISIBLE);
    }

    private void transitionToBluzone(String refreshToken, String provider) {
        // Without a signed-in User there is no username to store, so the method returns without
        // saving anything or navigating.
        if (User.getCurrentUser() == null) {
            return;
        }
        // A storage failure is only logged and navigation still happens, so a later session may
        // lack the saved refresh token and provider.
        try {
            SecureStorage ss = new SecureStorage(getActivity().getApplicationContext());
            ss.setAlias("un", User.getCurrentUser().getUsername());
            ss.setAlias("pw", "This Password is Fake");
            ss.setAlias("refresh", refreshToken);
            ss.setAlias("provider", provider);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        ((SignInActivity) getActivity()).transitionToBluzone();
    }
}
