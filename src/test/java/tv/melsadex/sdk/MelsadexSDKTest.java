/*
 * Checks that MelsadexSDK.configure throws for an empty partner key and, once it accepts a key,
 * leaves SdkConfig initialized and the error reporting instance created. The final call with an
 * empty key is not inside a try block, so the test fails if it throws.
 */
package tv.melsadex.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.fentario.OBSDK.Errors.OBErrorReporting;
import com.fentario.OBSDK.OutbrainException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.melsadex.sdk.internal.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class MelsadexSDKTest {
    @Test
    public void anEmptyPartnerKeyIsRefusedUntilAKeyIsAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The catch below is empty: reaching it is the pass, and fail() runs only if configure
            // returned normally.
            MelsadexSDK.INSTANCE.configure(app, "");
            fail("an empty partner key was accepted");
        } catch (OutbrainException expected) {
        }

        MelsadexSDK.INSTANCE.configure(app, "PARTNER");
        assertTrue(SdkConfig.getInstance().isInitialized());
        assertNotNull(OBErrorReporting.getInstance());
        // The first accepted key stays; a later empty one changes nothing.
        MelsadexSDK.INSTANCE.configure(app, "");
    }
}
