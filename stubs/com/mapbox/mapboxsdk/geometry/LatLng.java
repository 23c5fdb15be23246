// Stand-in for Mapbox's com.mapbox.mapboxsdk.geometry.LatLng: a Parcelable coordinate with haversine distanceTo.
package com.mapbox.mapboxsdk.geometry;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLng implements Parcelable {
    private static final double EARTH_RADIUS_M = 6378137;
    /**
     * Final here and without altitude; Mapbox's LatLng also holds an altitude and has setters.
     */
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90) throw new IllegalArgumentException("latitude must be between -90 and 90");
        if (Double.isNaN(longitude) || Double.isInfinite(longitude)) throw new IllegalArgumentException("longitude must be finite");
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    /** Great-circle distance in metres (haversine on a sphere of the WGS84 equatorial radius). */
    public double distanceTo(LatLng other) {
        double dLat = Math.toRadians(other.latitude - latitude), dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof LatLng)) return false;
        LatLng l = (LatLng) o;
        return Double.compare(latitude, l.latitude) == 0 && Double.compare(longitude, l.longitude) == 0;
    }

    @Override public int hashCode() { return 31 * Double.hashCode(latitude) + Double.hashCode(longitude); }

    @Override public String toString() { return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]"; }

    @Override public int describeContents() { return 0; }

    /**
     * Only two doubles; Mapbox's parcel also carries the altitude.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        @Override public LatLng createFromParcel(Parcel in) { return new LatLng(in.readDouble(), in.readDouble()); }
        @Override public LatLng[] newArray(int size) { return new LatLng[size]; }
    };
}
