/*
 * Shows the current project's devices for one location, as a map in a child fragment and as a list
 * in a bottom sheet that belongs to the activity. onCreate puts the list fragment into the
 * activity's sheet container, hides the sheet and makes the floating button open it. onStart
 * fetches the locations and selects the first one. Selecting a location creates or updates the map
 * and reloads the devices for the selected tab, and each cloud reply pushes the device list to
 * both fragments on the UI thread.
 */
package com.bratavio.bluzone.Fragments.Fleet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bratavio.bluzone.Fragments.Devices.GoogleMapLocationFragment;
import com.bratavio.bluzone.Fragments.Devices.ProvisionedDevicesFragment;
import com.bratavio.bluzone.MainActivity;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.Blufi;
import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Location;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.LocationListCallback;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FleetFragment extends Fragment {

    /**
     * Added to the activity's fragment manager rather than this fragment's child manager, so it
     * does not go away with this fragment and onDestroy removes it explicitly.
     */
    private ProvisionedDevicesFragment mDevicesFragment;
    /**
     * Null until the first setLocation call creates it; devicesSet skips it while it is null.
     */
    private GoogleMapLocationFragment mGoogleMapLocationFragment;

    /**
     * Null until a location is chosen; loadBeacons and loadBlufis return at once while it is null,
     * so no device request is made.
     */
    private Location mLocation;
    private List<Location> mLocations;
    /**
     * Replaced by a new list on every tab load; pending callbacks keep the list they were issued
     * for, while devicesSet always pushes whatever this field holds now.
     */
    private ArrayList<Device> mDevices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is asked to show all device types and lives in the activity's bottom sheet
        // container, outside this fragment's own layout.
        mDevicesFragment = ProvisionedDevicesFragment.newInstance(ProvisionedDevicesFragment.DEVICE_TYPE_ALL, true);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.bottom_sheet_container, mDevicesFragment).commit();

        setHasOptionsMenu(true);

        final MainActivity activity = (MainActivity) getActivity();
        FloatingActionButton fab = activity.getFloatingActionButton();
        activity.showFloatingActionButton();

        // The sheet is part of the activity's layout, so it can be looked up here, before this
        // fragment's view exists.
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet));

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The button shows only in the hidden state; collapsed, expanded or dragging all
                // hide it, so the button and the sheet take turns.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    activity.showFloatingActionButton();
                } else {
                    activity.hideFloatingActionButton();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // The sheet starts hidden, so the button shows first; tapping it collapses the sheet, and
        // the callback above then hides the button.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fleet, container, false);

        TabLayout tabLayout = v.findViewById(R.id.device_type_tab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab change fetches devices from the cloud again for the current location.
                loadTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        getActivity().setTitle(R.string.fleet);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        View bottomSheet = getActivity().findViewById(R.id.bottom_sheet);
        bottomSheet.setVisibility(View.VISIBLE);
        // The FAB that onStop hid comes back while the sheet is hidden.
        if (BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_HIDDEN)
            ((MainActivity) getActivity()).showFloatingActionButton();
        // The error is not checked; a null or empty list is treated as having no locations. In
        // that case devicesSet pushes whatever mDevices holds, because device loads need a
        // location. Each onStart selects the first location again, so a location picked from the
        // menu is replaced after the fragment stops and restarts.
        User.getCurrentUser().getCurrentProject().getLocations(new LocationListCallback() {
            @Override
            public void onComplete(List<Location> locations, com.bratavio.sdk.cloud.Error error) {
                mLocations = locations;

                if (mLocations == null || mLocations.isEmpty()) {
                    devicesSet();
                } else {
                    setLocation(mLocations.get(0));
                }
            }
        });
    }

    @Override
    public void onStop() {
        // The sheet and the button are activity views, so they are hidden while this fragment is
        // stopped and shown again by onStart.
        getActivity().findViewById(R.id.bottom_sheet).setVisibility(View.GONE);
        ((MainActivity) getActivity()).hideFloatingActionButton();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // State-loss commit, because onDestroy can run after the activity has saved its state,
        // when a plain commit would throw.
        getActivity().getSupportFragmentManager().beginTransaction().remove(mDevicesFragment).commitAllowingStateLoss();
        mGoogleMapLocationFragment = null;
        setHasOptionsMenu(false);
        super.onDestroy();
    }

    private void setLocation(Location location) {
        // Stored before the attachment check, so the chosen location is kept even when the view is
        // not updated, and later loads use it.
        mLocation = location;

        if (!isAdded() || (getActivity() != null && getActivity().isDestroyed()))
            return;

        if (mGoogleMapLocationFragment == null) {
            // The first selection adds the map with the location's id; later selections only hand
            // the new location to the existing map.
            mGoogleMapLocationFragment = GoogleMapLocationFragment.newInstance(mLocation.getLocationId(), null, false);
            getChildFragmentManager().beginTransaction().add(R.id.location_fragment, mGoogleMapLocationFragment).commitAllowingStateLoss();
        } else {
            mGoogleMapLocationFragment.setLocation(mLocation);
        }

        // Only the selected tab's device types are loaded.
        loadTab(((TabLayout) getView().findViewById(R.id.device_type_tab)).getSelectedTabPosition());
    }

    private void loadTab(int position) {
        // Each load starts from an empty list so the previous tab's results are not mixed in.
        // Position 0 loads beacons and Blufis, 1 only Blufis, 2 only beacons.
        mDevices = new ArrayList<>();
        switch (position) {
            case 0:
                loadDevices();
                break;
            case 1:
                loadBlufis();
                break;
            case 2:
                loadBeacons();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fleet_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_location:
                presentLocations();
                return true;
            default:
                return false;
        }
    }

    private void presentLocations() {
        // Before the locations have loaded, or when they failed to, there is nothing to pick.
        if (mLocations == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_location);
        // Names are stored in the same order as mLocations, so the clicked index which picks the
        // matching Location.
        CharSequence[] items = new CharSequence[mLocations.size()];
        for (int i = 0; i < mLocations.size(); i++) {
            items[i] = mLocations.get(i).getName();
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setLocation(mLocations.get(which));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void loadDevices() {

        // Beacons and Blufis are requested into the same list, and each reply calls devicesSet on
        // its own, so the views can update twice, first with only one kind of device.
        mDevices = new ArrayList<>();
        loadBeacons();
        loadBlufis();
    }

    private void loadBeacons() {

        if (mLocation == null) return;

        // The answer goes to the list it was asked for, so a late one does not mix into a newer list.
        final ArrayList<Device> devices = mDevices;
        mLocation.getBeacons(new Project.BeaconListCallback() {
            @Override
            public void onComplete(List<Beacon> beacons, com.bratavio.sdk.cloud.Error error) {
                if (beacons != null) {
                    devices.addAll(beacons);
                }
                // Runs even when the request failed, so the views still refresh with whatever the
                // list holds.
                devicesSet();
            }
        });
    }

    private void loadBlufis() {

        if (mLocation == null) return;

        final ArrayList<Device> devices = mDevices;
        mLocation.getBlufis(new Project.BlufiListCallback() {
            @Override
            public void onComplete(List<Blufi> blufis, com.bratavio.sdk.cloud.Error error) {
                if (blufis != null) {
                    devices.addAll(blufis);
                }
                devicesSet();
            }
        });
    }

    /**
     * No activity means the fragment is detached, and nothing is pushed. The thread the cloud
     * callbacks run on is not assumed, so the view updates are posted to the UI thread.
     */
    private void devicesSet() {

        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both views get the same list instance.
                if (mGoogleMapLocationFragment != null)
                    mGoogleMapLocationFragment.setDevices(mDevices);

                if (mDevicesFragment != null)
                    mDevicesFragment.setDevices(mDevices);
            }
        });
    }


}
