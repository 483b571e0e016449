/*
 * Checks ll, the proxy for the rewarded-video listener. Each of its twelve calls must reach the
 * remote binder as one transaction under the listener descriptor, with codes 1 to 12 in call
 * order. The fake binder reads the arguments back in the layout the proxy writes: the wrapper's
 * binder, then any int, a flag-led nl or a flag-led Bundle. The reads go into one flat list for
 * the checks at the end.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.dynamic.IObjectWrapper;

@RunWith(RobolectricTestRunner.class)
public class llTest {

    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.internal.reward.mediation.client.IMediationRewardedVideoAdListener";

    @Test
    public void eachCallArrivesOnTheBinderWithItsCode() {
        final List<Integer> codes = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        final Binder wrapperBinder = new Binder();
        IObjectWrapper wrapper = new IObjectWrapper() {
            public IBinder asBinder() {
                return wrapperBinder;
            }
        };
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws when the parcel does not start with this descriptor, so every call must
                // write the token first.
                data.enforceInterface(DESCRIPTOR);
                codes.add(code);
                // Code 12, from w(), carries only the bundle. The int read first is the presence
                // flag that cf0.d writes before a parcelable.
                if (code == 12) {
                    data.readInt();
                    values.add(Bundle.CREATOR.createFromParcel(data).getString("k"));
                } else {
                    values.add(data.readStrongBinder());
                    // Codes 2 and 9, from c2 and N4, carry an int after the wrapper.
                    if (code == 2 || code == 9) values.add(data.readInt());
                    // Code 7, from X4, holds the presence flag followed by nl's type and amount,
                    // joined here as "coins5".
                    if (code == 7) {
                        values.add(data.readInt());
                        values.add(data.readString() + data.readInt());
                    }
                }
                // Writing no exception lets af0.O's readException return without error.
                reply.writeNoException();
                return true;
            }
        };
        ll listener = new ll(remote);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");

        listener.K1(wrapper);
        listener.c2(wrapper, 3);
        listener.z4(wrapper);
        listener.q1(wrapper);
        listener.O5(wrapper);
        listener.z2(wrapper);
        listener.X4(wrapper, new nl("coins", 5));
        listener.y5(wrapper);
        listener.N4(wrapper, 4);
        listener.f2(wrapper);
        listener.i3(wrapper);
        listener.w(bundle);

        // In the flat values list the wrapper binder sits at index 0 and the int 3 at index 2. The
        // flag 1 and "coins5" sit at 8 and 9, after the binders of codes 3 to 6 at indexes 3 to 6
        // and code 7's binder at 7. The int 4 sits at 12, and "v" comes last at index 15.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), codes);
        assertSame(wrapperBinder, values.get(0));
        assertEquals(3, values.get(2));
        assertEquals(List.of(1, "coins5"), values.subList(8, 10));
        assertEquals(4, values.get(12));
        assertEquals("v", values.get(values.size() - 1));
    }
}
