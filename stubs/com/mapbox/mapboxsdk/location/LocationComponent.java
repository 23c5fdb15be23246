// Stand-in for Mapbox's com.mapbox.mapboxsdk.location.LocationComponent (draws the user's position): activation, enabled flag and modes as state.
package com.mapbox.mapboxsdk.location;

import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;

public final class LocationComponent {
    private LocationComponentActivationOptions activation;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE, renderMode = RenderMode.NORMAL;

    /**
     * Only stores the options here; Mapbox's builds its layers and rejects a style that has not
     * fully loaded.
     */
    public void activateLocationComponent(LocationComponentActivationOptions options) { activation = options; }

    public LocationComponentOptions getLocationComponentOptions() { checkActivated(); return activation.locationComponentOptions(); }

    public boolean isLocationComponentEnabled() { return enabled; }
    public void setLocationComponentEnabled(boolean enabled) { checkActivated(); this.enabled = enabled; }

    public int getCameraMode() { return cameraMode; }
    public void setCameraMode(int cameraMode) { checkActivated(); this.cameraMode = cameraMode; }

    public int getRenderMode() { return renderMode; }
    public void setRenderMode(int renderMode) { checkActivated(); this.renderMode = renderMode; }

    private void checkActivated() {
        if (activation == null) throw new IllegalStateException("The LocationComponent has to be activated with activateLocationComponent first.");
    }
}
