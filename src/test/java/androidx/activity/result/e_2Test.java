package androidx.activity.result;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class e_2Test {
    @Test
    public void survivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new e_2(null, 3, 5).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        e_2 copy = e_2.CREATOR.createFromParcel(parcel);
        assertEquals(3, copy.d);
        assertEquals(5, copy.e);
        assertNull(copy.b);
        assertEquals(2, e_2.CREATOR.newArray(2).length);
        parcel.recycle();
    }
}
