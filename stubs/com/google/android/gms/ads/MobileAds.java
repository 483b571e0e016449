/* Stand-in for the ad SDK's entry point: initialising it with an app id does nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
