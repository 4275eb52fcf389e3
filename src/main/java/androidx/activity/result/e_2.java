package androidx.activity.result;

import parcel.ParcelableCreator;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class e_2 implements Parcelable {
    public static final Parcelable.Creator<e_2> CREATOR = new ParcelableCreator(16);
    public final Intent c;
    public final int d;
    public final int e;
    public final IntentSender b;

    public e_2(IntentSender intentSender, int flagsMask, int flagsValues) {
        this.b = intentSender;
        this.c = null;
        this.d = flagsMask;
        this.e = flagsValues;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.b, flags);
        parcel.writeParcelable(this.c, flags);
        parcel.writeInt(this.d);
        parcel.writeInt(this.e);
    }

    public e_2(Parcel parcel) {
        this.b = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        this.c = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        this.d = parcel.readInt();
        this.e = parcel.readInt();
    }
}
