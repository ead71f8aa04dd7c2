/*
 * Lets the user pick one of the current project's locations and a device position on a Google map,
 * then passes both on to the next provisioning step. onCreateView starts the MapView and requests
 * the map; onMapReady checks coarse location permission and, once it is granted, places a
 * draggable marker at the last known device position. onStart loads the project's locations and
 * selects the first one, which moves the marker to that location's center and starts a
 * GroundOverlayTask that gets this fragment as its MapInterface. The continue button checks the
 * marker and hands the properties to the selfie or the provisioning fragment, and the fragment
 * forwards its lifecycle calls to the MapView.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.GroundOverlayTask;
import com.bratavio.bluzone.Utils.MapInterface;
import com.bratavio.sdk.cloud.Location;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.LocationListCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapsLocationSelectionFragment extends BaseFragment implements OnMapReadyCallback, LocationListener, View.OnClickListener, MapInterface {

    /**
     * Request code for the location permission request; onRequestPermissionsResult does not
     * compare it, so any permission result rechecks the permission.
     */
    private static final int LOCATION_PERMISSIONS = 1990;

    private MapView mMapView;
    private Button mContinueButton;
    private GoogleMap mMap;
    private FusedLocationProviderClient mLocationProviderClient;
    /**
     * The one marker for the device position: addMyLocationMarker replaces it rather than adding a
     * second, and its position is what continuing hands on.
     */
    private Marker mLocationMarker;

    private LocationAdapter mLocationAdapter;
    /**
     * Location last chosen through setLocation; it stays null until one is chosen, which bulk
     * provisioning rejects.
     */
    private Location mLocation;
    /**
     * Filled by loadLocations and read by presentLocations, whose dialog rows map back to this
     * list by index.
     */
    private ArrayList<Location> mLocations = new ArrayList<>();

    /**
     * Overlay of the selected location; setLocation removes it before loading the next one, so
     * only one is shown.
     */
    private GroundOverlay mOverlay;

    private ProvisioningProperties mProperties;


    public GoogleMapsLocationSelectionFragment() {
    }

    /**
     * Properties travel in the arguments bundle so they are restored when the fragment is
     * re-created; onCreate reads them back.
     */
    public static GoogleMapsLocationSelectionFragment newInstance(ProvisioningProperties properties) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ProvisioningProperties.PROVISIONING_PROPERTIES, properties);
        GoogleMapsLocationSelectionFragment frag = new GoogleMapsLocationSelectionFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here and used later by setupMarkerAfterLocationPermissionGranted to read the
        // last known device position.
        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.getActivity());

        if(getArguments() != null) {
            mProperties = getArguments().getParcelable(ProvisioningProperties.PROVISIONING_PROPERTIES);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_location_selection, container, false);

        mMapView = layout.findViewById(R.id.mapView);
        mContinueButton = layout.findViewById(R.id.map_continue_button);

        // The MapView must get onCreate with the saved state before getMapAsync; the map arrives
        // later through onMapReady on this fragment.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        setHasOptionsMenu(true);
        mContinueButton.setOnClickListener(this);

        getActivity().setTitle(R.string.locations);

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fleet_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Returning false for other items lets other handlers process them.
            case R.id.menu_location:
                presentLocations();
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the dialog rows from mLocations at call time in list order, so the clicked index
     * selects the same entry; with no locations loaded the dialog shows only its title and the
     * cancel button.
     */
    private void presentLocations() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_location);
        CharSequence[] items = new CharSequence[mLocations.size()];
        for(int i = 0; i < mLocations.size(); i++) {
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

    @Override
    public void onStart() {
        super.onStart();
        if (mMapView != null ) {
            mMapView.onStart();
        }

        // Runs on every start, so the list is reloaded and its first location reselected each time
        // the fragment becomes visible again.
        loadLocations();
    }

    private void loadLocations() {

        // On error nothing is added and no location is preselected. Otherwise the returned list
        // replaces the one of an earlier start, and its first location is selected automatically.
        User.getCurrentUser().getCurrentProject().getLocations(new LocationListCallback() {
            @Override
            public void onComplete(List<Location> list, com.bratavio.sdk.cloud.Error error) {
                if(error != null) {
                    return;
                }

                mLocations.clear();
                mLocations.addAll(list);
                if(list.size() > 0) {
                    setLocation(list.get(0));
                }

            }
        });

    }

    /**
     * Needs a marker: if none exists yet it creates one at (0,0), and if the map is not ready that
     * fails and the selection is dropped with mLocation unchanged. For example, locations that
     * arrive before onMapReady select nothing.
     */
    private void setLocation(Location location) {

        if(location == null) {
            return;
        }

        if(mLocationMarker == null) {
            if(!addMyLocationMarker(null)) {
                return;
            }
        }

        this.mLocation = location;
        // The marker jumps to the location's center, replacing any dragged or device position.
        mLocationMarker.setPosition(new LatLng(location.getCntrLatitude(), location.getCntrLongitude()));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getCntrLatitude(), location.getCntrLongitude()))
                .zoom(19)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The old overlay is removed even when the new location has no data file URL, leaving the
        // map without an overlay in that case.
        if(mOverlay != null) {
            mOverlay.remove();
        }

        if(location.getDataFileUrl() != null) {
            new GroundOverlayTask(this.getActivity(), this, mLocation).execute(location.getDataFileUrl());
        }

    }

    @Override
    public void onMapReady(GoogleMap map) {

        mMap = map;
        mMap.setIndoorEnabled(false);

        // Without permission the setup stops here and resumes from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSIONS);
            return;
        }

        setupMarkerAfterLocationPermissionGranted();
    }

    private void setupMarkerAfterLocationPermissionGranted() {

        // Rechecked because this also runs after a permission result, which may be a denial; then
        // the map is left without the device marker.
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The drag callbacks do nothing; the marker's final position is read directly from it when
        // continuing.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
        });

        mMap.setMyLocationEnabled(true);
        // The last location can be null, in which case addMyLocationMarker puts the marker at
        // (0,0), which continuing rejects until a location is chosen or the marker is dragged.
        mLocationProviderClient.getLastLocation().addOnSuccessListener(this.getActivity(), new OnSuccessListener<android.location.Location>() {
            @Override
            public void onSuccess(android.location.Location location) {
                addMyLocationMarker(location);
            }
        });

    }

    /**
     * Returns false only when the map is not ready yet; otherwise it replaces any existing marker
     * and returns true. The camera only moves for a real fix.
     */
    private boolean addMyLocationMarker(android.location.Location location) {

        if(mMap == null) {
            return false;
        }

        MarkerOptions options = new MarkerOptions();

        if(location != null) {
            options.position(new LatLng(location.getLatitude(), location.getLongitude()));
        }else {
            // (0,0) is the position transitionToSelfieSelection treats as not set.
            options.position(new LatLng(0,0));
        }

        // Hue 0 gives the red default marker.
        options.icon(BitmapDescriptorFactory.defaultMarker(0.0f));
        options.draggable(true);
        options.title(getSafeString(R.string.current_location));
        // Removing the previous marker first keeps exactly one on the map.
        if(mLocationMarker != null) {
            mLocationMarker.remove();
        }
        mLocationMarker = mMap.addMarker(options);

        if(location != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(mLocationMarker.getPosition()).zoom(19).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        return true;

    }

    @Override
    public void onLocationChanged(android.location.Location location) {

        // Only creates the marker when none exists; later position updates do not move it.
        if (mLocationMarker == null ) {
            addMyLocationMarker(location);
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onClick(View v) {
        // Compared by identity because this fragment is the click listener of the continue button.
        if (v == mContinueButton) {
            transitionToSelfieSelection();
        }
    }

    private void transitionToSelfieSelection() {

        // Rejects a missing marker or one exactly at (0,0), so a marker never given a position
        // cannot be submitted.
        if(mLocationMarker == null || mLocationMarker.getPosition() == null || (mLocationMarker.getPosition().latitude == 0 && mLocationMarker.getPosition().longitude == 0)) {
            getListener().onShowSnackBar(this, false, getSafeString(R.string.location_set_error));
            return;
        }

        mProperties.setDeviceLocation(mLocationMarker.getPosition());
        mProperties.setLocation(mLocation);

        BaseFragment nextFragment = SelfieSelectionFragment.newInstance(mProperties);

        // Bulk adding requires a selected location
        if( mProperties.getBulkIdentifiers() != null && mProperties.getBulkIdentifiers().size() > 0 ) {
            if (mLocation == null) {
                getListener().onShowSnackBar(this, false, getSafeString(R.string.location_bulk_error));
                return;
            }
            mProperties.setLocation(mLocation);
        }

        // Any non-null identifier list, even an empty one, routes to ProvisioningFragment; an
        // empty list skips the location check above but still takes this route.
        if (mProperties.getBulkIdentifiers() != null) {
            nextFragment = ProvisioningFragment.newInstance(mProperties);
        }


        getListener().onTransitionToFragment(this, nextFragment);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs for every permission result; the method's own check decides whether setup goes
        // ahead.
        setupMarkerAfterLocationPermissionGranted();

    }

    @Override
    public void onResume() {
        // The MapView is resumed before and paused before the fragment's own callbacks, mirroring
        // the fragment lifecycle.
        if (mMapView != null ) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null ) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mMapView != null ) {
            mMapView.onStop();
        }
        super.onStop();
    }

    // Each view has its own MapView, so each one is destroyed with its view.
    @Override
    public void onDestroyView() {
        if (mMapView != null ) {
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * Adapter whose list gets a null entry inserted at index 0, shown as the "new auto location"
     * row; other entries show their location name.
     */
    private class LocationAdapter extends ArrayAdapter<Location> {

        public LocationAdapter(@NonNull Context context, int resource, List<Location> list) {
            super(context, resource, list);
            // This inserts into the list passed in, so the caller's list itself grows by one
            // entry.
            list.add(0, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for each row; convertView is not reused.
            TextView item = new TextView(getContext());
            item.setTextColor(Color.BLACK);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

            if(getItem(position) != null) {
                item.setText(getItem(position).getName());
            } else {
                item.setText(R.string.new_auto_location);
            }

            return item;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Same row text as getView, but without the 15 dip text size.
            TextView item = new TextView(getContext());
            item.setTextColor(Color.BLACK);

            if(getItem(position) != null) {
                item.setText(getItem(position).getName());
            } else {
                item.setText(R.string.new_auto_location);
            }

            return item;
        }

    }


    @Override
    public GoogleMap getMap() {
        return mMap;
    }


    @Override
    public GroundOverlay getOverlay() {
        return mOverlay;
    }


    @Override
    public void setOverlay(Object overlay) {
        // Anything that is not a GroundOverlay, including null, is ignored and the previous
        // overlay stays stored.
        if(overlay instanceof GroundOverlay) {
            mOverlay = (GroundOverlay) overlay;
        }
    }
}
