/* Stand-in for the analytics SDK's entry point: hands out trackers that send nothing. */
package com.google.android.gms.analytics;

import android.content.Context;

public class b_2 {

    public static b_2 i(Context context) {
        return new b_2();
    }

    public f l(String trackingId) {
        return new f();
    }
}
