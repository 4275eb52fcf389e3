/*
 * Rebuilds Parcelable objects from a Parcel and allocates their arrays, dispatching on the id
 * fixed at construction. The id is checked only when a method runs, so a wrong id fails late.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.IntentSenderRequest;

/**
 * One creator for several Parcelable types, picked by id: 16 is androidx.activity.result.IntentSenderRequest.
 * Any other id is refused.
 */
public final class ParcelableCreator implements Parcelable.Creator {
    public final int id;

    public ParcelableCreator(int id) {
        this.id = id;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (id) {
            case 16:
                return new IntentSenderRequest(parcel);
            default:
                throw new IllegalArgumentException("Unknown creator id " + id);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (id) {
            case 16:
                // Returns a typed IntentSenderRequest array, so callers can cast the result to
                // that array type.
                return new IntentSenderRequest[size];
            default:
                throw new IllegalArgumentException("Unknown creator id " + id);
        }
    }
}
