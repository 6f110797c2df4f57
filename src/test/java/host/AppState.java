// Host part of the Robolectric runs: Robolectric keeps one class loader for the whole run, so the app's singletons
// outlive the test (on a device, the process) that made them. A test that starts MainActivity starts from a new
// process's state: no screens manager bound to another test's activity, no web clients bound to another test's server,
// no device position bound to another test's device.
package host;

import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.manager.retrofit.PushApiManager;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;

public final class AppState {
    private AppState() {
    }

    /**
     * Nulls each singleton field by reflection, then sets up LocationManager again with the
     * current run's application. A field renamed in the app makes getDeclaredField throw, so the
     * test fails rather than running with stale state.
     */
    public static void reset() throws ReflectiveOperationException {
        clear(FragmentsManager.class, "_instance");
        clear(PushApiManager.class, "mInstance");
        clear(WeatherApiManager.class, "mInstance");
        clear(WebcamApiManager.class, "mInstance");
        // the device position as the application's start sets it up, on this test's device
        clear(LocationManager.class, "instance");
        LocationManager.init(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        // getDeclaredField looks only at fields declared on that exact class, not inherited ones.
        java.lang.reflect.Field f = type.getDeclaredField(field);
        // The singleton fields may be private; setAccessible lets the set below write them.
        f.setAccessible(true);
        // For a static field the instance argument is ignored, so null serves as both target and
        // value.
        f.set(null, null);
    }
}
