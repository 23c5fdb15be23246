// Stand-in for Mapbox's com.mapbox.mapboxsdk.Mapbox (the real SDK renders natively): holds the access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) { this.accessToken = accessToken; }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(accessToken);
        return instance;
    }

    /** The token given to getInstance, or null before it was called; mapbox:// styles need one to load. */
    public static synchronized String getAccessToken() { return instance == null ? null : instance.accessToken; }
}
