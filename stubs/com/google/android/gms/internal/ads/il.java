/* Stand-in for the ads library's rewarded-video ad listener interface, which ll sends on to its binder. */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface il extends IInterface {

    void K1(IObjectWrapper wrapper);

    void N4(IObjectWrapper wrapper, int i);

    void O5(IObjectWrapper wrapper);

    void X4(IObjectWrapper wrapper, nl item);

    void c2(IObjectWrapper wrapper, int i);

    void f2(IObjectWrapper wrapper);

    void i3(IObjectWrapper wrapper);

    void q1(IObjectWrapper wrapper);

    void w(Bundle bundle);

    void y5(IObjectWrapper wrapper);

    void z2(IObjectWrapper wrapper);

    void z4(IObjectWrapper wrapper);
}
