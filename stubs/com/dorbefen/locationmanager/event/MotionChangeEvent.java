// Stand-in for the location library's motion-change event: the tracker turned moving or stationary at a location.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

public class MotionChangeEvent {
    private final boolean moving;
    private final TSLocation location;

    public MotionChangeEvent(boolean moving, TSLocation location) { this.moving = moving; this.location = location; }

    public boolean isMoving() { return moving; }
    public TSLocation getLocation() { return location; }

    @Override public String toString() { return "{\"is_moving\":" + moving + ",\"location\":" + location + "}"; }
}
