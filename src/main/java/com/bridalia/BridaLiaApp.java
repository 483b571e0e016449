package com.bridalia;

import android.app.Application;

import java.util.HashMap;

/**
 * This is a subclass of {@link Application} used to provide shared objects
 * for this app, such as the analytics tracker.
 */
public class BridaLiaApp extends Application {

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerType, com.google.android.gms.analytics.Tracker> trackers = new HashMap<TrackerType, com.google.android.gms.analytics.Tracker>();

    /**
     * Creates each tracker once and caches it. Only APP_TRACKER gets one; other types cache null.
     * Because the key then exists, later calls return null without trying again.
     */
    synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {

            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            com.google.android.gms.analytics.Tracker t = null;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker("YOUR_ANALYTICS_TRACKING_ID");
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

}
