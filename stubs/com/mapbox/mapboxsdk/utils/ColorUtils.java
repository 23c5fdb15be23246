// Stand-in for Mapbox's com.mapbox.mapboxsdk.utils.ColorUtils: ARGB int to a style "rgba(...)" string.
package com.mapbox.mapboxsdk.utils;

import java.util.Locale;

public final class ColorUtils {
    private ColorUtils() { }

    public static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, ((color >>> 24) & 0xff) / 255f);
    }
}
