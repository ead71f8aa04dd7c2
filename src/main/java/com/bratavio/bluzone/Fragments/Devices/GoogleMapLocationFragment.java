/*
 * Shows a project location on a Google map with markers for its devices, and can instead poll a
 * live position for the first device. newInstance packs the arguments, onCreate reads them, and
 * onStart asks the MapView for the map. onMapReady stores the map, then shows the location that
 * was set earlier or finds it by id in the current project. setLocation and setDevices may be
 * called before or after the map is ready; each keeps its data and draws only once mMap is set.
 * Live polling runs through a Handler runnable that reschedules itself after each fix and is
 * cancelled in onDestroy.
 */
package com.bratavio.bluzone.Fragments.Devices;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.GroundOverlayTask;
import com.bratavio.bluzone.Utils.LatLngInterpolator;
import com.bratavio.bluzone.Utils.Logger;
import com.bratavio.bluzone.Utils.MapInterface;
import com.bratavio.bluzone.Utils.MarkerAnimation;
import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Location;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.LocationListCallback;
import com.bratavio.sdk.cloud.domain.Beacon;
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

import java.util.ArrayList;
import java.util.List;

public class GoogleMapLocationFragment extends BaseFragment implements
		OnMapReadyCallback, GoogleMap.OnMarkerDragListener, MapInterface {

	/**
	 * Bundle keys that newInstance writes and onCreate reads.
	 */
	private final static String LOCATION = "LOCATION";
	private final static String DEVICES = "DEVICES";
	private final static String FOCUS = "FOCUS";

	/**
	 * Used by onMapReady to pick the location from the project list when no Location object was
	 * set.
	 */
	private int mLocationId;
	private Location mLocation;
	private GoogleMap mMap;

	private DeviceLocationChangedListener mDeviceLocationListener;
	private ArrayList<Device> mDevices;
	/**
	 * Markers drawn by setDeviceMarkers, each tagged with its Device; setLocation redraws devices
	 * only when this list is not empty.
	 */
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();

	/**
	 * Single marker for the live position; the first fix creates it, and later fixes animate it.
	 */
	private Marker mRTLSMarker;
	/**
	 * When true, device markers can be dragged and the camera centres on the first device instead
	 * of the location centre.
	 */
	private boolean mFocusOnDevice;

	private Handler mHandler = new Handler();

	/**
	 * The device list is stored only if it is non-null, so onCreate leaves mDevices null
	 * otherwise. For example, newInstance(7, null, false) gives location id 7, no devices and a
	 * camera on the location centre.
	 */
	public static GoogleMapLocationFragment newInstance(int locationId,
			ArrayList<Device> devices, boolean focusOnDevice) {
		Bundle bundle = new Bundle();
		bundle.putInt(LOCATION, locationId);
		if (devices != null) {
			bundle.putParcelableArrayList(DEVICES, devices);
		}
		bundle.putBoolean(FOCUS, focusOnDevice);
		GoogleMapLocationFragment fragment = new GoogleMapLocationFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mLocationId = getArguments().getInt(LOCATION);
			if (getArguments().containsKey(DEVICES))
				mDevices = getArguments().getParcelableArrayList(DEVICES);
			mFocusOnDevice = getArguments().getBoolean(FOCUS);
		}
	}

	private MapView mMapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_google_maps_location,
				container, false);

		mMapView = view.findViewById(R.id.map_view);
		// The MapView needs its lifecycle forwarded to it: onCreate here, onResume and onDestroy
		// further down.
		mMapView.onCreate(savedInstanceState);

		getActivity().setTitle(R.string.location);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The map is requested on every start, so onMapReady runs the drawing again each time.
		mMapView.getMapAsync(this);

	}

	private boolean mRealTimeLocation;

	/**
	 * Must be set before setLocation or onMapReady runs, since both check it to choose between
	 * polling and static markers.
	 */
	public void setRealTimeLocation(boolean realTimeLocation) {
		mRealTimeLocation = realTimeLocation;
	}

	private GroundOverlay mOverlay;

	public void setLocation(Location location) {
		mLocation = location;

		if (mRealTimeLocation) {
			startRealTimeLocationUpdates();
		}

		if (getActivity() != null) {
			getActivity().setTitle(location.getName());
		}

		// Until the map is ready only the location is kept; onMapReady then shows it.
		if (mMap == null)
			return;
		// clear removes everything drawn on the map, which is why device markers are redrawn at
		// the end when there were any.
		mMap.clear();
		if (!mFocusOnDevice) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(location.getCntrLatitude(), location
							.getCntrLongitude())).zoom(19).build();
			if (mMap != null) {
				mMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}
		}

		// The previous floor-plan overlay is removed before a new one is loaded, so overlays do
		// not stack.
		if (mOverlay != null)
			mOverlay.remove();

		// URL for map
		if (location.getDataFileUrl() != null) {
			// The task gets this fragment as a MapInterface; getMap and setOverlay below give it
			// access to the map and take the resulting overlay.
			new GroundOverlayTask(getActivity(), this, location)
					.execute(location.getDataFileUrl());
		}
		if (mMarkers.size() != 0)
			setDeviceMarkers();
	}

	@Override
	public GroundOverlay getOverlay() {
		return mOverlay;
	}

	@Override
	public void setOverlay(Object overlay) {
		// Any value that is not a GroundOverlay, null included, is ignored and the previous
		// overlay stays.
		if (overlay instanceof GroundOverlay) {
			mOverlay = (GroundOverlay) overlay;
		}
	}

	@Override
	public GoogleMap getMap() {
		return mMap;
	}

	/**
	 * Existing markers are removed only when a map exists; without one, onMapReady draws the list
	 * later.
	 */
	public void setDevices(ArrayList<Device> devices) {
		mDevices = devices;
		if (mMap != null) {
			for (Marker marker : mMarkers) {
				marker.remove();
			}
			setDeviceMarkers();
		}
	}

	private void setDeviceMarkers() {
		// In live mode no static markers are drawn; polling is restarted instead.
		if (mRealTimeLocation) {
			startRealTimeLocationUpdates();
			return;
		}

		if (mDevices == null)
			return;

		for (Device device : mDevices) {

			// Plain devices get blue markers and Beacon devices get orange ones.
			float color = BitmapDescriptorFactory.HUE_BLUE;

			if (device instanceof Beacon) {
				color = BitmapDescriptorFactory.HUE_ORANGE;
			}

			MarkerOptions options = new MarkerOptions()
					.position(
							new LatLng(device.getLatitude(), device
									.getLongitude())).draggable(mFocusOnDevice)
					.title(device.getName())
					.icon(BitmapDescriptorFactory.defaultMarker(color));
			Marker marker = mMap.addMarker(options);

			// All markers share one drag listener, so setting it again for each draggable marker
			// changes nothing.
			if(options.isDraggable())
				mMap.setOnMarkerDragListener(this);

			marker.setTag(device);
			mMarkers.add(marker);
		}

		// Centres on the first device at zoom 19, the same zoom used for the location centre.
		if (mFocusOnDevice) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(mDevices.get(0).getLatitude(), mDevices
							.get(0).getLongitude())).zoom(19).build();
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
	}

	private void showRTLS(Location.RealTimeLocation location) {
		if (location == null)
			return;

		LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
		if (mRTLSMarker == null) {
			// The first fix makes a flat blue-dot marker centred on the point (anchor 0.5, 0.5)
			// and titled with the first device's name.
			MarkerOptions options = new MarkerOptions()
					.position(pos)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.bluedot))
					.title(mDevices.get(0).getName()).flat(true)
					.anchor(0.5f, 0.5f);
			mRTLSMarker = mMap.addMarker(options);

			// Sets the actual Camera Position when
			// starting the RTLS mode.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(pos).zoom(19).build();
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		} else {
			// Animates the Marker
			// using a custom animator function
			MarkerAnimation.animateMarkerToICS(mRTLSMarker, pos,
					new LatLngInterpolator.LinearFixed());
		}
		// Each successful fix schedules the next request 2.5 s later, so polling continues only
		// while responses keep arriving; an error response shows a snackbar and posts nothing,
		// which ends the loop until updates are started again. A request still pending is
		// replaced, so a restart joins the running loop instead of adding one.
		mHandler.removeCallbacks(mRTLSRunnable);
		mHandler.postDelayed(mRTLSRunnable, 2500);
	}

	/**
	 * Asks the SDK for the live position of the first device, cast to Beacon; a fix goes to
	 * showRTLS and an error goes to a snackbar.
	 */
	private Runnable mRTLSRunnable = new Runnable() {

		@Override
		public void run() {
			// Without a location there is nothing to query; since nothing is posted, the loop
			// stops here.
			if(mLocation == null)
				return;
			
			mLocation.realTimeLocationForBeacon((Beacon) mDevices.get(0), //XXX: will crash if deviceList is empty!
					new Location.RealTimeLocationCallback() {

						@Override
						public void onComplete(Location.RealTimeLocation location,
								com.bratavio.sdk.cloud.Error error) {
							// An answer that comes after onDestroy starts no new poll.
							if (getActivity() == null)
								return;
							if (error != null) {
								getListener().onShowSnackBar(
										GoogleMapLocationFragment.this, false,
										error.getMessage());
							} else {
								showRTLS(location);
							}

						}
					});
		}
	};

	private void stopRTLSTimer() {
		mHandler.removeCallbacks(mRTLSRunnable);
	}

	private void startRealTimeLocationUpdates() {
		// The first request runs at once on the calling thread; showRTLS posts the ones after it.
		mRTLSRunnable.run();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Logger.i("LocationFragment", "onMapReady");

		// Stored before setLocation is called so that its check for a missing map passes.
		mMap = map;

		// A location set before the map was ready is shown now. Otherwise the location is looked up
		// by id in the current project; if no entry matches, setLocation is never called.
		if (mLocation != null) {
			setLocation(mLocation);
		} else {
			User.getCurrentUser().getCurrentProject()
					.getLocations(new LocationListCallback() {

						@Override
						public void onComplete(List<Location> list, com.bratavio.sdk.cloud.Error error) {
							if (error != null) {
								getListener()
										.onShowSnackBar(
												GoogleMapLocationFragment.this,
												false, error.getMessage());
								return;
							}
							// Stops at the first location whose id matches.
							for (Location loc : list) {
								if (loc.getLocationId() == mLocationId) {
									setLocation(loc);
									break;
								}
							}

						}
					});
		}

		// Markers are drawn here as well, because setLocation redraws them only when mMarkers
		// already has entries.
		if (mDevices != null)
			setDeviceMarkers();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The tag set in setDeviceMarkers gives back the Device; the dropped position goes to the
		// listener, if one is registered.
		if (mDeviceLocationListener != null)
			mDeviceLocationListener.onDeviceLocationChange(
					(Device) marker.getTag(), marker.getPosition());
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onResume() {
		if(mMapView != null)
			mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if(mMapView != null)
			mMapView.onDestroy();
		// Cancels any scheduled request so no new poll starts after destruction.
		stopRTLSTimer();
		super.onDestroy();
	}

	public void setDeviceLocationListener(
			DeviceLocationChangedListener deviceLocationListener) {
		mDeviceLocationListener = deviceLocationListener;
	}

	/**
	 * Gets the device and its new position when the user drops a dragged marker.
	 */
	public interface DeviceLocationChangedListener {
		public void onDeviceLocationChange(Device device, LatLng location);
	}

}
