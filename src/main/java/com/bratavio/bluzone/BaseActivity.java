/*
 * Hosts the BaseFragment.BaseFragmentListener callbacks for its subclasses, turning fragment
 * requests into fragment back-stack pops, snackbars, the Bluetooth enable dialog and coarse
 * location permission requests. A successful Bluetooth enable result and a granted location
 * permission both end in the same step: starting the shared BeaconManagerSingleton scan. Photo and
 * content picking go through one ContentManager held in mContentManager. pickContent or takePhoto
 * creates it, and after that the activity forwards activity results, permission results and
 * saved-state calls to it. onTransitionToFragment does nothing here, so each subclass that
 * navigates overrides it.
 */
package com.bratavio.bluzone;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.Utils.BeaconManagerSingleton;
import com.bratavio.bluzone.Utils.Logger;
import com.bratavio.bluzone.Utils.SnackbarHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.stfalcon.contentmanager.ContentManager;

public class BaseActivity extends AppCompatActivity implements BaseFragment.BaseFragmentListener {

    private static final String TAG = BaseActivity.class.getName();

    /**
     * Request code for the Bluetooth enable dialog, matched in onActivityResult to decide whether
     * to start scanning.
     */
    public static final int BLUETOOTH_REQUEST_CODE = 867;
    /**
     * Request code for takePhoto's permission request, so onRequestPermissionsResult can tell it
     * apart from the location request.
     */
    private static final int CAMERA_PERMISSION = 102;

    // Location
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1984;
    /**
     * Permission list passed to every location request, both the direct one and the one made from
     * the rationale snackbar.
     */
    public static String[] PERMISSIONS_LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Holds the snackbar from the most recent onShowSnackBar call.
     */
    private Snackbar mSnackbar;

    /**
     * Null until pickContent or takePhoto runs, and replaced on each later call; every forwarding
     * method checks it for null first.
     */
    private ContentManager mContentManager;
    private ContentManager.PickContentListener mPickContentListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onWillPopFragmentStack(Fragment fromFragment, boolean immediate) {
        // With immediate set, a null name plus POP_BACK_STACK_INCLUSIVE pops every back-stack
        // entry synchronously; otherwise only the top entry is popped, asynchronously.
        try {
            if (immediate) {
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } catch (Exception ex) {
            // A failed pop is logged and reported to Crashlytics instead of crashing the activity.
            Logger.e(TAG, Log.getStackTraceString(ex));
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onShowSnackBar(Fragment fragment, boolean success, String message) {
        mSnackbar = SnackbarHelper.showMessage(BaseActivity.this, success, message);
    }

    @Override
    public boolean onRequestLocationPermissions(Fragment fragment) {
        // The fragment gets true only when permission is already held or not needed; a pending
        // request answers false.
        return requestLocationPermission();
    }

    @Override
    public void onRequestBluetoothOn(Fragment fragment) {
        requestBluetoothEnabled();
    }

    public void requestBluetoothEnabled() {
        // The system dialog reports back through onActivityResult with BLUETOOTH_REQUEST_CODE.
        Intent enableBluetoothIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBluetoothIntent,BLUETOOTH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Scanning starts only when the user accepted; a declined dialog does nothing here.
        if ((requestCode == BLUETOOTH_REQUEST_CODE) &&  (resultCode == Activity.RESULT_OK)) {
            Logger.i(TAG, "request: "+ requestCode + "resultCode: " + resultCode);
            BeaconManagerSingleton.getInstance(getApplicationContext()).startScanning();
        }

        // Every result, including the Bluetooth one, is also forwarded so results of content picks
        // reach the manager.
        if (mContentManager != null) {
            mContentManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns true if coarse location access is already granted; otherwise asks for it,
     * showing a rationale snackbar first when needed, and returns false.
     */
    public boolean requestLocationPermission() {
        // Below Android M, permissions are granted at install time, so the method falls through to
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if permission is already available.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
               return true;
            }

            // If permission is not granted, Request permission.

            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showSnackbarForLocationPermissions();
            } else {
                requestPermissions(PERMISSIONS_LOCATION, PERMISSION_REQUEST_COARSE_LOCATION);
            }
            // False means a request or rationale is pending; a later grant starts scanning in
            // onRequestPermissionsResult.
            return false;
        }
        return true;
    }
    private void showSnackbarForLocationPermissions() {
        // Provide additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        Snackbar.make(getWindow().getDecorView().getRootView(), R.string.location_permissions,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissions(PERMISSIONS_LOCATION,
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked because the location request asks for a single
        // permission; an empty array from a cancelled request falls to the last branch.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Location permission has been granted. Start scanning.
            BeaconManagerSingleton.getInstance(getApplicationContext()).startScanning();
        } else if (requestCode == CAMERA_PERMISSION && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // takePhoto created mContentManager before it asked for CAMERA_PERMISSION, unless this
            // activity was recreated since; then there is no listener and the grant takes no photo.
            if (mContentManager != null) {
                mContentManager.takePhoto();
            }
        } else {
            // Anything else is handled by the content manager.
            if (mContentManager != null) {
                mContentManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation, mContentManager is null until pickContent or takePhoto runs again, so
        // nothing is restored into it.
        if (mContentManager != null) {
            mContentManager.onRestoreInstanceState(savedInstanceState);
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContentManager != null) {
            mContentManager.onSaveInstanceState(outState);
        }
    }

    /**
     * Dont need to override in subclasses, just implement ContentManager.PickContentListener
     */
    public void pickContent(ContentManager.Content content, ContentManager.PickContentListener listener) {
        // Each call builds a new manager, replacing the previous one and its listener.
        mContentManager = new ContentManager(this, listener);
        mContentManager.pickContent(content);
    }

    /**
     * Dont need to override in subclasses, just implement ContentManager.PickContentListener
     * @see com.stfalcon.contentmanager.ContentManager.PickContentListener
     */
    public void takePhoto(ContentManager.PickContentListener listener) {
        mContentManager = new ContentManager(this, listener);
        // On Android M and later, if either CAMERA or WRITE_EXTERNAL_STORAGE is missing, both are
        // requested and the photo is taken from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION);
        } else {
            mContentManager.takePhoto();
        }
    }
    /**
     * No-op default; MainActivity and SignInActivity override it to replace their fragment
     * container.
     */
    @Override
    public void onTransitionToFragment(Fragment fromFragment, Fragment toFragment) {
    }
}
