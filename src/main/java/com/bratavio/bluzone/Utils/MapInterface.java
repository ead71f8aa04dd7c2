package com.bratavio.bluzone.Utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;

/**
 * A screen that shows a map on which GroundOverlayTask can lay a location's floor plan.
 */
public interface MapInterface {

    GoogleMap getMap();

    GroundOverlay getOverlay();

    /**
     * Takes the overlay that was added to the map; screens ignore anything but a GroundOverlay.
     */
    void setOverlay(Object overlay);
}
