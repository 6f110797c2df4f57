// Host part of the Robolectric runs (as Robolectric is the device): on a device Retrofit hands every answer to the
// main thread (its Android platform, chosen when java.vm.name is "Dalvik"); on the JVM it calls back on OkHttp's
// thread. A test that runs screens takes this shadow (with instrumentedPackages = "retrofit2") so the answers reach
// the views on the main looper as they do on a device.
package host;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
    /**
     * Replaces the executor Retrofit calls back on.
     */
    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        // Each callback is posted to the main looper, so in tests it runs only when that looper is
        // idled, for example by Screens.await.
        return main::post;
    }
}
