/* Stand-in for the ad SDK's ad request and its builder (c.a_2, built by d()). It carries nothing. */
package com.google.android.gms.ads;

public class c {

    public static class a_2 {

        public c d() {
            return new c();
        }
    }
}
