// Stand-in for Mapbox's com.mapbox.mapboxsdk.maps.Projection: Web-Mercator ground resolution at the map's current zoom.
package com.mapbox.mapboxsdk.maps;

public final class Projection {
    private static final double EARTH_RADIUS_M = 6378137, TILE_SIZE = 512;
    private final MapboxMap map;
    private final float density;

    Projection(MapboxMap map, float density) {
        this.map = map;
        this.density = density;
    }

    /** Metres per physical pixel: cos(lat)·2πR / (512·2^zoom) per density-independent pixel, divided by the screen density. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        double perDp = Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_M / (TILE_SIZE * Math.pow(2, map.getCameraPosition().zoom));
        return perDp / density;
    }
}
