/* Stand-in for the ad SDK's ad listener: callbacks that this stand-in never calls. */
package com.google.android.gms.ads;

public class a_2 {

    public void f() {
    }

    public void g(int errorCode) {
    }

    public void i() {
    }

    public void k() {
    }

    public void l() {
    }
}
