/*
 * Precomputed EventBus subscriber index that lets EventBus find subscriber methods without
 * scanning classes by reflection. The static block fills a map keyed by subscriber class, listing
 * LocationEventReceiver's onHeadlessTask for HeadlessEvent and Shelly's notifyPin for Pin, both
 * delivered on the main thread. getSubscriberInfo then answers EventBus lookups from that map.
 */
package com.velnelio.shelly;

import com.velnelio.shelly.models.Pin;
import com.dorbefen.locationmanager.event.HeadlessEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class ShellyEventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument tells EventBus to check superclasses of the subscriber as well.
        putIndex(new SimpleSubscriberInfo(LocationEventReceiver.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHeadlessTask", HeadlessEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(Shelly.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("notifyPin", Pin.class, ThreadMode.MAIN),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        // Adding a second entry for the same class would replace the first.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // A class not in the index gives null, so EventBus falls back to other indexes or
        // reflection for it.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
