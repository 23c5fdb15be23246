// Stand-in for the location library's HeadlessEvent: a tracker event posted on EventBus to the configured headless receiver.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

public class HeadlessEvent {
    private final String name;
    private final Object event;

    /** event: a TSLocation (location), a MotionChangeEvent (motionchange) or a JSONObject {success,status,responseText} (http). */
    public HeadlessEvent(String name, Object event) { this.name = name; this.event = event; }

    public String getName() { return name; }
    public Object getEvent() { return event; }
    public TSLocation getLocationEvent() { return event instanceof TSLocation ? (TSLocation) event : null; }
    public MotionChangeEvent getMotionChangeEvent() { return event instanceof MotionChangeEvent ? (MotionChangeEvent) event : null; }

    @Override public String toString() { return "HeadlessEvent{" + name + ": " + event + "}"; }
}
