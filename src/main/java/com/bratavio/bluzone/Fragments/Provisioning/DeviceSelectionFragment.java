/*
 * Lists nearby devices so the user can pick one to provision, then hands the choice to
 * TemplateSelectionFragment. mDeviceType chooses the list: 0 shows only Blufi devices, and 1 shows
 * every other SBeacon. The list is seeded from BeaconManagerSingleton's cache and then grows and
 * shrinks through the onFound and onLost callbacks; scanning starts in onResume and stops in
 * onPause. A tap sends one beacon onward. In type 1, a long click switches the list to modal
 * multi-choice and collects identifier strings for a bulk transition. Swipe-to-refresh re-sorts
 * the list by path loss and keeps checked items checked.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratavio.bluzone.BeaconAdapter;
import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.BeaconManagerSingleton;
import com.bratavio.bluzone.Utils.UITestingUtil;
import com.bratavio.sdk.beacons.Blufi;
import com.bratavio.sdk.beacons.SBeacon;

import java.util.ArrayList;

/**
 * A fragment that allows the user to select a beacon to perform actions on.
 */
public class DeviceSelectionFragment extends BaseFragment implements
        BeaconManagerSingleton.BeaconListener, AdapterView.OnItemLongClickListener,
        AbsListView.MultiChoiceModeListener {

    /**
     * Bundle key for the device type. Any value other than 0 seeds the list from the beacon cache,
     * but onFound only adds devices for 0 and 1.
     */
    private static final String DEVICE_TYPE = "deviceType";

    private ListView mListView;
    private ProgressBar mProgressBar;
    private BeaconAdapter mAdapter;
    private int mDeviceType;
    /**
     * Identifier strings of the beacons checked in the current action mode. The list is recreated
     * in onPrepareActionMode.
     */
    private ArrayList<String> mBulkBeacons;
    private boolean isCABDestroyed = false;

    public DeviceSelectionFragment() {
        // Required empty public constructor
    }

    public static DeviceSelectionFragment newInstance(int type) {
        DeviceSelectionFragment fragment = new DeviceSelectionFragment();
        Bundle args = new Bundle();
        args.putInt(DEVICE_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mDeviceType stays 0 and the fragment shows Blufi devices.
        if (getArguments() != null) {
            mDeviceType = getArguments().getInt(DEVICE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_selection, container, false);

        ArrayList<SBeacon> cachedBeacons = new ArrayList<SBeacon>();
        if (mDeviceType == 0) {
            cachedBeacons.addAll(BeaconManagerSingleton
                    .getInstance(getActivity().getApplicationContext())
                    .getBlufis());
        } else {
            cachedBeacons.addAll(BeaconManagerSingleton
                    .getInstance(getActivity().getApplicationContext())
                    .getBeacons());
        }


        mAdapter = new BeaconAdapter(getActivity(), cachedBeacons);

        //If there are no cached beacons when the view loads then we show the loading indicator
        mProgressBar = view.findViewById(R.id.loading_progress);
        // The progress bar stays hidden when cached devices exist. Otherwise it is hidden later by
        // onFound or setupTestDevices.
        if (cachedBeacons.size() == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final ListView listView = view.findViewById(R.id.beacon_list);
        listView.setAdapter(mAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        listView.clearChoices();
                        SBeacon selected = mAdapter.getItem(position);
                        transitionToTemplateSelection(selected);
                    }
                });
        listView.setOnItemLongClickListener(this);
        listView.setMultiChoiceModeListener(this);

        final SwipeRefreshLayout refreshLayout =
                view.findViewById(R.id.sort_beacons);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refresh(refreshLayout);
                    }
                });

        mListView = listView;

        // The title fills a format string with either the Blufi or the beacon label, using the
        // same 0-versus-other split as the cached list.
        String action = getSafeString(R.string.select_device_format,
                getSafeString(mDeviceType == 0 ?
                            R.string.blufi :
                            R.string.beacon));

        getActivity().setTitle(action);
        return view;
    }

    private void refresh(SwipeRefreshLayout refreshLayout) {

        // Sorting changes adapter positions. In multi-choice mode, the checked beacons are
        // therefore saved as objects, the choices are cleared, and each beacon is re-checked at
        // its new position after the sort. Example: with A, B, C and B checked at position 1, a
        // sort giving B, A, C checks position 0 instead.
        boolean multiChoiceMode = mListView.getChoiceMode() ==
                ListView.CHOICE_MODE_MULTIPLE_MODAL;

        ArrayList<SBeacon> checkedBeacons = null;
        if (multiChoiceMode) {
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            checkedBeacons = new ArrayList<SBeacon>();
            for (int index = 0; index < mAdapter.getCount(); index++) {
                if (checked.get(index)) {
                    checkedBeacons.add(mAdapter.getItem(index));
                }
            }
            mListView.clearChoices();
            // Re-checking below adds each identifier again.
            mBulkBeacons.clear();
        }

        mAdapter.sort(BeaconManagerSingleton.PathLossComparator);

        if (multiChoiceMode) {
            for (SBeacon beacon : checkedBeacons) {
                int pos = mAdapter.getPosition(beacon);
                mListView.setItemChecked(pos, true);
            }
        }

        mAdapter.notifyDataSetChanged();

        refreshLayout.setRefreshing(false);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the beacon list (type 1) supports bulk selection; for Blufi the method returns
        // false and leaves the event unconsumed.
        if (mDeviceType == 1) {
            isCABDestroyed = false;
            // Checking a row in modal mode starts the action mode. onCreateActionMode and
            // onPrepareActionMode therefore run, and mBulkBeacons exists before
            // onItemCheckedStateChanged adds the first identifier.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setItemChecked(position, true);
            return true;
        }
        return false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode,
                                          int position, long id, boolean checked) {

        //Show how many beacons are selected in action bar
        int selectCount = mListView.getCheckedItemCount();

        // Sets the subtitle: none at 0 checked, a fixed string at 1, otherwise a formatted count.
        // For example, 3 checked items give the multi-beacon string filled with 3.
        if (selectCount == 0) {
            mode.setSubtitle(null);
        } else if (selectCount == 1) {
            mode.setSubtitle(R.string.subtitle_select_one_beacon);
        } else {
            mode.setSubtitle(getSafeString(R.string.subtitle_select_multi_beacons, selectCount));
        }

        SBeacon beacon = mAdapter.getItem(position);
        if (beacon == null) {
            return;
        }

        // remove drops the first equal string, so unchecking removes one matching entry for each
        // identifier.
        if (checked) {
            mBulkBeacons.add(beacon.getIdentifier().toString());
        } else {
            mBulkBeacons.remove(beacon.getIdentifier().toString());
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.bulk_menu, menu);

        mode.setTitle(R.string.select_beacons);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode){
        isCABDestroyed = true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mBulkBeacons = new ArrayList<>();
        // Returns false to report that the menu was not changed; here the method's job is to reset
        // mBulkBeacons.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Passes the collected identifiers on, then finishes the action mode, which ends the
            // selection and calls onDestroyActionMode.
            case R.id.menu_bulk:
                transitionToTemplateSelection(mBulkBeacons);
                mode.finish();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Under UI tests the adapter receives two fixed beacons, and no listener is set and no
        // scan is started.
        if (UITestingUtil.isRunningInTest()) {
            setupTestDevices();
            return;
        }

        BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).setListener(this);
        startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scanning runs only between onResume and onPause.
        BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).stopScanning();
    }

    /**
     * Two beacons with fixed names and RSSI values give tests a stable list without Bluetooth.
     */
    private void setupTestDevices() {
        SBeacon beacon1 = new SBeacon();
        beacon1.setRSSI(-39);
        beacon1.setName("Beacon 1");

        SBeacon beacon2 = new SBeacon();
        beacon2.setRSSI(-57);
        beacon2.setName("Beacon 2");

        mProgressBar.setVisibility(View.GONE);
        mAdapter.add(beacon1);
        mAdapter.add(beacon2);
        mAdapter.notifyDataSetChanged();
    }

    private void transitionToTemplateSelection(ArrayList<String> ids) {
        TemplateSelectionFragment nextFrag = TemplateSelectionFragment.newInstance(ids);
        getListener().onTransitionToFragment(this, nextFrag);
    }

    private void transitionToTemplateSelection(SBeacon beacon) {
        TemplateSelectionFragment nextFrag = TemplateSelectionFragment.newInstance(beacon);
        getListener().onTransitionToFragment(this, nextFrag);
    }

    private void startScanning() {
        // The listener reports whether location permission is available. When it returns false, no
        // scan starts here.
        boolean shouldStart = getListener().onRequestLocationPermissions(this);
        if (shouldStart) {
            BeaconManagerSingleton.getInstance(getActivity().getApplicationContext())
                    .startScanning();
        }
    }

    @Override
    public void onFound(SBeacon beacon) {

        // Type 0 keeps only Blufi results and type 1 only non-Blufi results. Each accepted result
        // hides the progress bar and is appended unsorted until the next refresh.
        if (mDeviceType == 0) {

            if (beacon instanceof Blufi) {
                mProgressBar.setVisibility(View.GONE);
                mAdapter.add(beacon);
                mAdapter.notifyDataSetChanged();
            }

        } else if (mDeviceType == 1) {

            if (beacon instanceof Blufi) {
                return;
            }

            mProgressBar.setVisibility(View.GONE);
            mAdapter.add(beacon);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChange(SBeacon beacon) {
        // Only redraws the list; no item is added, removed or re-sorted.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLost(SBeacon beacon) {
        mAdapter.remove(beacon);
        mAdapter.notifyDataSetChanged();

        // An empty list shows the progress bar again as the waiting indicator.
        if (mAdapter.getCount() == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScanningFail(int reason) {
        // Every scan failure, whatever its reason code, is handled by asking the listener to turn
        // Bluetooth on.
        getListener().onRequestBluetoothOn(this);
    }
}
