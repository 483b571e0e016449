/* Stand-in for the analytics SDK's screen-view hit builder: builds an empty hit. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {

    public Map<String, String> a() {
        return new HashMap<String, String>();
    }
}
