/* Stand-in for the analytics SDK's tracker: every call is dropped, nothing is sent. */
package com.google.android.gms.analytics;

import java.util.Map;

public class f {

    public void R(boolean enable) {
    }

    public void U(String screenName) {
    }

    public void S(Map<String, String> hit) {
    }
}
