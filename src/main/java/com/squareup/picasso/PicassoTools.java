package com.squareup.picasso;

/**
 * The app's helper in Picasso's package, so it can reach the package-private memory cache.
 */
public class PicassoTools {

    /**
     * Empties Picasso's memory cache, so every image is loaded afresh.
     */
    public static void ClearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
