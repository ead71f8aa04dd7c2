/*
 * Runs the main screen after sign-in: a toolbar with a navigation drawer, a floating action
 * button, a parallax image and a fragment container that switches among the overview, fleet and
 * settings fragments. onCreate and onResume send the user to SignInActivity whenever
 * User.getCurrentUser() is null; otherwise onCreate places the overview fragment with no
 * back-stack entry. Later transitions, from the drawer or from fragments through
 * onTransitionToFragment, replace the container and push a back-stack entry. A back-stack listener
 * swaps the drawer icon for an up arrow on screens other than the three drawer fragments. Scanning
 * on the shared beacon manager stops whenever the activity stops.
 */
package com.bratavio.bluzone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratavio.bluzone.Fragments.Fleet.FleetFragment;
import com.bratavio.bluzone.Fragments.OverviewFragment;
import com.bratavio.bluzone.Fragments.Settings.SettingsFragment;
import com.bratavio.bluzone.Fragments.SignInFragment;
import com.bratavio.bluzone.Utils.BeaconManagerSingleton;
import com.bratavio.bluzone.Utils.Logger;
import com.bratavio.sdk.cloud.User;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    // Main
    private ImageView mParallaxImageView;
    /**
     * Looked up in onCreate; the show and hide methods return early while it is null.
     */
    private FloatingActionButton mFloatingActionButton;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * Switches the toolbar navigation icon between the drawer icon and the up arrow in
     * syncActionBarArrowState.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    // Fragments
    private OverviewFragment mOverviewFragment = new OverviewFragment();
    /**
     * One instance of each drawer fragment is created with the activity; the container's fragment
     * is compared to these by identity.
     */
    private SettingsFragment mSettingsFragment = new SettingsFragment();
    private FleetFragment mFleetFragment = new FleetFragment();
    private SignInFragment mSignInFragment = new SignInFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Allow menu icon vectors to work
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        // setFactory comes before super.onCreate because AppCompat installs its own inflater
        // factory there, and a LayoutInflater accepts only one factory.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mParallaxImageView = findViewById(R.id.parallax_image_view);
        mFloatingActionButton = findViewById(R.id.fab);
        // The button starts hidden, with auto-hide off.
        hideFloatingActionButton();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Registered as a drawer listener so the icon follows drawer slides; syncState then
        // matches the icon to the current open or closed state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();


        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Drives syncActionBarArrowState on every back-stack change; removed again in onDestroy.
        getSupportFragmentManager()
                .addOnBackStackChangedListener(mOnBackStackChangedListener);

        if (User.getCurrentUser() != null)
            transitionToOverview();
        else
            transitionToSignIn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a sign-out while the activity was in the background; transitionToSignIn also
        // finishes this activity.
        if (User.getCurrentUser() == null)
            transitionToSignIn();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Iconics so icon attributes resolve during inflation.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    public ImageView getParallaxImageView() {
        return mParallaxImageView;
    }

    public FloatingActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }

    public void hideFloatingActionButton() {
        if (mFloatingActionButton == null) {
            return;
        }
        // The cast requires the button's parent to be a CoordinatorLayout.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFloatingActionButton.getLayoutParams();
        FloatingActionButton.Behavior behavior = (FloatingActionButton.Behavior) p.getBehavior();
        if (behavior != null) {
            // Auto-hide is turned off before hiding so the behavior does not show the button again
            // while it should stay hidden.
            behavior.setAutoHideEnabled(false);
        }
        mFloatingActionButton.hide();
    }

    public void showFloatingActionButton() {
        if (mFloatingActionButton == null) {
            return;
        }
        // Shown first, then auto-hide is re-enabled so the behavior can hide and show it again.
        mFloatingActionButton.show();
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFloatingActionButton.getLayoutParams();
        FloatingActionButton.Behavior behavior = (FloatingActionButton.Behavior) p.getBehavior();
        if (behavior != null) {
            behavior.setAutoHideEnabled(true);
        }
    }

    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    syncActionBarArrowState();
                }
            };

    private void syncActionBarArrowState() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The three drawer fragments return early and keep the current indicator, even with
            // back-stack entries present.
            if (currentFragment == mOverviewFragment || currentFragment == mSettingsFragment || currentFragment == mFleetFragment) {
                return;
            }

            mDrawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The click listener is set once and then kept; it makes the up arrow act as the back
            // button.
            if (mDrawerToggle.getToolbarNavigationClickListener() == null) {
                mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        } else {
            // An empty back stack restores the drawer icon and removes the up-arrow listener.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.setToolbarNavigationClickListener(null);
        }
    }


    @Override
    public void onBackPressed() {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, on every back press, before deciding what back does.
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }


        DrawerLayout drawerLayout = this.findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, then hides a visible bottom sheet, and only when
        // neither applies pops the back stack or finishes the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (findViewById(R.id.bottom_sheet).getVisibility() == View.VISIBLE &&
                bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();

        }
    }

    /**
     * Transitions to input fragment
     *
     * @param fragment
     */
    public void transitionToFragment(Fragment fragment) {
        try {
            // Skipped while finishing. A commit after state is saved throws IllegalStateException,
            // which is logged, and the transition is dropped.
            if(!isFinishing()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                // Back-stack entries are named by the fragment's class name.
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commit();
            }
        } catch (IllegalStateException e) {
            Logger.v("Main Activity", e.getMessage());
        }
    }

    public void transitionToOverview() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // No back-stack entry here, so the overview is the root, and back from it leaves the
        // activity.
        transaction.replace(R.id.fragment_container, mOverviewFragment);
        transaction.commit();
    }

    public void transitionToSignIn() {
        Intent signInIntent = new Intent(this, SignInActivity.class);
        // Clearing the task means back from the sign-in screen cannot return to this activity.
        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(signInIntent);
        finish();
        // No enter animation; the leaving screen fades out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onTransitionToFragment(Fragment fromFragment, Fragment toFragment) {
        transitionToFragment(toFragment);
    }

    @Override
    protected void onStop() {
        // Scanning is stopped whenever the activity leaves the screen; nothing in this class
        // restarts it.
        if (BeaconManagerSingleton.getInstance(getApplicationContext())
                .isScanning()) {
            BeaconManagerSingleton.getInstance(getApplicationContext())
                    .stopScanning();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Fragment newFragment = null;
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        // nav_templates leaves newFragment null, so that item only closes the drawer.
        if (id == R.id.nav_overview) {
            newFragment = mOverviewFragment;
        } else if (id == R.id.nav_fleet) {
            newFragment = mFleetFragment;
        } else if (id == R.id.nav_templates) {
            // Templates have no fragment
        } else if (id == R.id.nav_settings) {
            newFragment = mSettingsFragment;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // Reselecting the fragment already shown pushes no duplicate entry.
        if (newFragment != null && currentFragment != newFragment) {

            transitionToFragment(newFragment);
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the navigation view.
        return true;
    }
}
