/* Stand-in for the ads library's rewarded-video ad listener interface, which ll sends on to its binder. */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;

import play.services.base.remote.wrapper.BinderWrapper;

public interface il extends IInterface {

    void K1(BinderWrapper wrapper);

    void N4(BinderWrapper wrapper, int i);

    void O5(BinderWrapper wrapper);

    void X4(BinderWrapper wrapper, nl item);

    void c2(BinderWrapper wrapper, int i);

    void f2(BinderWrapper wrapper);

    void i3(BinderWrapper wrapper);

    void q1(BinderWrapper wrapper);

    void w(Bundle bundle);

    void y5(BinderWrapper wrapper);

    void z2(BinderWrapper wrapper);

    void z4(BinderWrapper wrapper);
}
