/*
 * Animates the marker's position property with an evaluator that hands each frame's fraction to
 * the given LatLngInterpolator. The path taken, such as LinearFixed's short way across the 180th
 * meridian, is therefore the interpolator's choice.
 */
package com.bratavio.bluzone.Utils;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker smoothly to a new position.
 */
public class MarkerAnimation {

    private static final long DURATION_MS = 2000;

    public static void animateMarkerToICS(Marker marker, LatLng finalPosition,
                                          final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        // With only an end value given, the animator reads the marker's current position as the
        // start.
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(DURATION_MS);
        animator.start();
    }
}
