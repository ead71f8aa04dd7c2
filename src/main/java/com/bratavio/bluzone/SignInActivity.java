/*
 * Hosts the sign-in fragment and receives the OAuth redirect back into the app. The redirect
 * arrives either as the launch intent or through onNewIntent. handleIntent passes its code query
 * parameter to the provider stored with setProvider. After sign-in, transitionToBluzone opens
 * MainActivity and finishes this activity.
 */
package com.bratavio.bluzone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.Fragments.OAuth.OAuthProviders;
import com.bratavio.bluzone.Fragments.SignInFragment;
import com.bratavio.bluzone.Utils.Logger;

public class SignInActivity extends BaseActivity implements BaseFragment.BaseFragmentListener {

    /**
     * Null until setProvider is called; while it is null, handleIntent ignores every redirect.
     */
    private OAuthProviders mProvider;

    public OAuthProviders getProvider() {
        return mProvider;
    }

    public void setProvider(OAuthProviders provider) {
        this.mProvider = provider;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // open the login page, unless the fragment manager restored it with the saved state
        if (savedInstanceState == null) {
            SignInFragment fragment = new SignInFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.sign_in_container, fragment);
            fragmentTransaction.commit();
        }

        // get data from the OAuth redirect
        Intent intent = getIntent();
        // The launch intent goes through the same check as later intents.
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

    }

    private void handleIntent(Intent intent) {
        Uri redirectUri = intent.getData();
        // The provider check comes first, so in an instance where setProvider has not run, any
        // redirect is dropped.
        if(mProvider == null) return;
        // The scheme is compared case-insensitively to the app's own scheme; intents without data
        // or with another scheme do nothing.
        if ((redirectUri != null) && (!TextUtils.isEmpty(redirectUri.getScheme())) &&
                ("com.bratavio.bluzone".equalsIgnoreCase(redirectUri.getScheme()))){
            // getQueryParameter returns null when the code parameter is missing, and that null is
            // passed on unchanged.
            String authCode = redirectUri.getQueryParameter("code");
            mProvider.getAccessToken(authCode, SignInActivity.this);
        }
    }

    public void transitionToFragment(Fragment fragment) {
        try {
            if (!isFinishing()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Same flow as MainActivity.transitionToFragment, but in the sign-in container,
                // with an IllegalStateException from a late commit logged and the transition
                // dropped.
                transaction.replace(R.id.sign_in_container, fragment);
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commit();
            }
        } catch (IllegalStateException e) {
            Logger.v("Main Activity", e.getMessage());
        }
    }

    @Override
    public void onTransitionToFragment(Fragment fromFragment, Fragment toFragment) {
        transitionToFragment(toFragment);
    }

    /**
     * No task flags are set here; finish removes this activity, so back from MainActivity does not
     * return to it.
     */
    public void transitionToBluzone() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }
}
