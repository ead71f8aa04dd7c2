/*
 * Lists nearby scanned beacons that are also registered as beacons in the current project, and
 * opens a beacon's detail screen when its row is tapped. onStart fetches the project's beacons
 * into mProvisionedBeacons, keyed by device id. Scan results, both those the scanner already holds
 * and those reported later through onFound, are matched by identifier, named after their cloud
 * record and added to the adapter. Scanning starts in onCreateView when permission allows, stops
 * in onPause and restarts in onResume. The progress bar shows while the list is empty.
 */
package com.bratavio.bluzone.Fragments.Identification;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratavio.bluzone.BeaconAdapter;
import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.Fragments.Devices.ProvisionedDeviceFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.BeaconManagerSingleton;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.domain.Beacon;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IdentificationFragment extends BaseFragment implements BeaconManagerSingleton.BeaconListener {

    /**
     * Pairs a project beacon with its scanned counterpart; mSBeacon stays null until a scan with a
     * matching identifier arrives.
     */
    class ProvisionedBeacon {
        Beacon mCloudBeacon;
        SBeacon mSBeacon;
    }

    private ArrayList<SBeacon> mBeacons = new ArrayList<>();
    /**
     * Keys are BigIntegers built from the cloud device id and compared with
     * SBeacon.getIdentifier(), so a beacon matches only when both give an equal value. Entries are
     * never removed, and a repeated onStart overwrites the same keys.
     */
    private HashMap<BigInteger, ProvisionedBeacon> mProvisionedBeacons = new HashMap<>();


    private ListView mListView;
    private BeaconAdapter mAdapter;
    private ProgressBar mProgressBar;

    public IdentificationFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it outlives view recreation; onCreateView shows the progress bar
        // only when the adapter is still empty.
        mAdapter = new BeaconAdapter(getActivity(), mBeacons);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_identification, container, false);

        mListView = v.findViewById(R.id.beacon_list);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SBeacon beacon = mAdapter.getItem(position);
                // An adapter item is only added after its identifier matched a key here, so the
                // lookup finds an entry.
                ProvisionedBeacon pb = mProvisionedBeacons.get(beacon.getIdentifier());
                transitionToProvisionedDevice(pb.mCloudBeacon);
            }
        });

        mProgressBar = v.findViewById(R.id.loading_progress);

        if (mAdapter.isEmpty()) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final SwipeRefreshLayout refresh = v.findViewById(R.id.sort_beacons);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe does not rescan; it only re-sorts the current rows with the scanner's
                // path-loss comparator.
                mAdapter.sort(BeaconManagerSingleton.PathLossComparator);
                mAdapter.notifyDataSetChanged();

                refresh.setRefreshing(false);
            }
        });

        // Registers this fragment as the scanner's listener, so onFound, onLost, onChange and
        // onScanningFail are delivered here.
        BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).setListener(this);

        // Scanning starts here only when this call returns true; otherwise onResume starts it once
        // the permission is granted.
        if (getListener().onRequestLocationPermissions(this)) {
            BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).startScanning();
        }

        // Picks up beacons found before this view existed; the cloud map may still be empty, so
        // the onStart callback runs this again.
        addProvisionedBeacons();

        getActivity().setTitle(R.string.identify);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        User.getCurrentUser().getCurrentProject().getBeacons(new Project.BeaconListCallback() {
            @Override
            public void onComplete(List<Beacon> beacons, com.bratavio.sdk.cloud.Error error) {

                if (error != null) {
                    // The error is reported, but any beacons that were returned are still
                    // processed.
                    getListener().onShowSnackBar(IdentificationFragment.this, false, error.getMessage());
                }

                if (beacons == null) return;

                for (Beacon b : beacons) {
                    ProvisionedBeacon pb = new ProvisionedBeacon();
                    pb.mCloudBeacon = b;
                    // new BigInteger(String) parses a decimal number, and a non-numeric id throws
                    // NumberFormatException.
                    mProvisionedBeacons.put(new BigInteger(b.getDeviceId()), pb);
                }

                addProvisionedBeacons();

            }
        });
    }

    private void addProvisionedBeacons() {

        if (getActivity() == null) return;

        // Beacons already listed only hide the progress bar; beacons not registered in the project
        // are skipped.
        for (SBeacon b : BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).getBeacons()) {
            if (mAdapter.contains(b)) {
                mProgressBar.setVisibility(View.GONE);
            } else if (mProvisionedBeacons.containsKey(b.getIdentifier())) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                ProvisionedBeacon pb = mProvisionedBeacons.get(b.getIdentifier());
                pb.mSBeacon = b;
                // The cloud record's name replaces the scanned beacon's name in the list.
                b.setName(pb.mCloudBeacon.getName());
                mAdapter.add(b);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void transitionToProvisionedDevice(Beacon beacon) {
        ProvisionedDeviceFragment fragment = ProvisionedDeviceFragment.newInstance(beacon);
        getListener().onTransitionToFragment(this, fragment);
    }

    @Override
    public void onFound(SBeacon beacon) {
        // Same matching as addProvisionedBeacons, applied to one newly reported beacon.
        if (beacon instanceof SBeacon) {
            if (mAdapter.contains(beacon)) {
                mProgressBar.setVisibility(View.GONE);
            } else if (mProvisionedBeacons.containsKey(beacon.getIdentifier())) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                ProvisionedBeacon pb = mProvisionedBeacons.get(beacon.getIdentifier());
                pb.mSBeacon = beacon;
                beacon.setName(pb.mCloudBeacon.getName());
                mAdapter.add(beacon);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLost(SBeacon beacon) {
        if (beacon instanceof SBeacon) {
            mAdapter.remove(beacon);
            mAdapter.notifyDataSetChanged();

            // Losing the last listed beacon shows the progress bar again.
            if (mAdapter.getCount() == 0) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScanningFail(int errorCode) {
        // Any scan failure, whatever its code, leads to a request to turn Bluetooth on.
        getListener().onRequestBluetoothOn(this);
    }

    @Override
    public void onChange(SBeacon beacon) {
        // Only redraws the rows; which beacons are listed does not change.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning stopped by a pause starts again on return, once location permission is granted;
        // onCreateView asks for it.
        BeaconManagerSingleton scanner = BeaconManagerSingleton.getInstance(getActivity().getApplicationContext());
        if (!scanner.isScanning() && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            scanner.startScanning();
        }
    }

    @Override
    public void onPause() {
        // Scanning stops on every pause; onResume starts it again.
        BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).stopScanning();
        super.onPause();
    }
}
