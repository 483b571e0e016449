/*
 * Implements il on top of af0, built from an IBinder and an interface descriptor string. Each
 * method takes a Parcel from F and writes its arguments in order: wrappers through cf0.c, the
 * bundle or item through cf0.d, ints through writeInt. It then hands the parcel to O with its own
 * integer code.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class ll extends af0 implements il {
    ll(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.reward.mediation.client.IMediationRewardedVideoAdListener");
    }

    /**
     * Codes run from 1 to 12 across the twelve methods, each used once, so a new method needs a
     * code not yet taken.
     */
    @Override
    public final void K1(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(1, parcel);
    }

    /**
     * The int is written after the wrapper; changing that order changes the parcel layout.
     */
    @Override
    public final void N4(IObjectWrapper wrapper, int i) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        parcel.writeInt(i);
        O(9, parcel);
    }

    @Override
    public final void O5(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(5, parcel);
    }

    /**
     * The wrapper is written first, then the item, and the parcel is sent with code 7.
     */
    @Override
    public final void X4(IObjectWrapper wrapper, nl item) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        cf0.d(parcel, item);
        O(7, parcel);
    }

    @Override
    public final void c2(IObjectWrapper wrapper, int i) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        parcel.writeInt(i);
        O(2, parcel);
    }

    @Override
    public final void f2(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(10, parcel);
    }

    @Override
    public final void i3(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(11, parcel);
    }

    @Override
    public final void q1(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(4, parcel);
    }

    /**
     * The only method without a wrapper argument; the parcel holds just the bundle.
     */
    @Override
    public final void w(Bundle bundle) {
        Parcel parcel = F();
        cf0.d(parcel, bundle);
        O(12, parcel);
    }

    @Override
    public final void y5(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(8, parcel);
    }

    @Override
    public final void z2(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(6, parcel);
    }

    @Override
    public final void z4(IObjectWrapper wrapper) {
        Parcel parcel = F();
        cf0.c(parcel, wrapper);
        O(3, parcel);
    }
}
