/* Stand-in for the ads library's reward item parcel: a reward type and amount. */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * It has no CREATOR field, so unlike a full Parcelable it can only be written to a parcel, never
 * read back.
 */
public final class nl implements Parcelable {

    public final String type;
    public final int amount;

    public nl(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(type);
        parcel.writeInt(amount);
    }
}
