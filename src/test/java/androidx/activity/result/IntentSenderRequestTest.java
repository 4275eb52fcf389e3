/*
 * Checks that an IntentSenderRequest written to a Parcel reads back through CREATOR with its flags
 * and its null sender intact, and that CREATOR allocates arrays of the requested size.
 */
package androidx.activity.result;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentSenderRequestTest {
    @Test
    public void survivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new IntentSenderRequest(null, 3, 5).writeToParcel(parcel, 0);
        // Rewinding is required; without it, the read would start after the written data.
        parcel.setDataPosition(0);
        IntentSenderRequest copy = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        assertEquals(3, copy.flagsMask);
        assertEquals(5, copy.flagsValues);
        assertNull(copy.intentSender);
        assertEquals(2, IntentSenderRequest.CREATOR.newArray(2).length);
        parcel.recycle();
    }
}
