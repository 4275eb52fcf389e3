/*
 * Checks under Robolectric that the static DeviceFingerprint.seed field reads 0 when the test
 * class runs.
 */
package auth.biometric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFingerprintTest {
    @Test
    public void initialisesWithConstantSeed() {
        assertEquals(0, DeviceFingerprint.seed);
    }
}
