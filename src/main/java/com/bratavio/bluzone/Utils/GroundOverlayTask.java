package com.bratavio.bluzone.Utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.Location;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Loads a location's floor plan and lays it on the screen's map between the location's south-west
 * and north-east corners, turned by its bearing and with its opacity. The new overlay is handed to
 * the screen through setOverlay.
 */
public class GroundOverlayTask {

    private static final String TAG = GroundOverlayTask.class.getSimpleName();

    private final Activity mActivity;
    private final MapInterface mMapInterface;
    private final Location mLocation;

    public GroundOverlayTask(Activity activity, MapInterface mapInterface, Location location) {
        mActivity = activity;
        mMapInterface = mapInterface;
        mLocation = location;
    }

    /**
     * @param url the location's data file link; the location fetches it through the cloud client
     */
    public void execute(String url) {
        if (url == null) return;
        mLocation.getOverlayImage(new Location.OverlayCompletion() {
            @Override
            public void onComplete(Bitmap overlay, Error error) {
                if (error != null || overlay == null) {
                    Logger.e(TAG, error != null ? error.getMessage() : "undecodable overlay " + url);
                    return;
                }
                GoogleMap map = mMapInterface.getMap();
                if (map == null || mActivity == null || mActivity.isFinishing()) return;

                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(mLocation.getSwLatitude(), mLocation.getSwLongitude()),
                        new LatLng(mLocation.getNeLatitude(), mLocation.getNeLongitude()));
                GroundOverlayOptions options = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(overlay))
                        .positionFromBounds(bounds)
                        .bearing((float) mLocation.getBearing())
                        .transparency((float) (1 - mLocation.getOpacity()));
                mMapInterface.setOverlay(map.addGroundOverlay(options));
            }
        });
    }
}
