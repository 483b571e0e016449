/* Stand-in for the analytics SDK's tracker: every call is dropped, nothing is sent. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
