/*
 * Parcelable value holding an IntentSender and two flag ints. The fill-in intent is always null
 * when the object is built with the public constructor and is set only when read back from a
 * Parcel.
 */
package androidx.activity.result;

import parcel.ParcelableCreator;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new ParcelableCreator(16);
    public final Intent fillInIntent;
    public final int flagsMask;
    public final int flagsValues;
    public final IntentSender intentSender;

    public IntentSenderRequest(IntentSender intentSender, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = null;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in the order intentSender, fillInIntent, flagsMask, flagsValues. The
        // Parcel constructor must read them in exactly this order, or values land in the wrong
        // fields.
        parcel.writeParcelable(this.intentSender, flags);
        parcel.writeParcelable(this.fillInIntent, flags);
        parcel.writeInt(this.flagsMask);
        parcel.writeInt(this.flagsValues);
    }

    /**
     * Mirrors writeToParcel. readParcelable gives null back for a null that was written, so
     * fillInIntent can stay null.
     */
    public IntentSenderRequest(Parcel parcel) {
        this.intentSender = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        this.fillInIntent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        this.flagsMask = parcel.readInt();
        this.flagsValues = parcel.readInt();
    }
}
