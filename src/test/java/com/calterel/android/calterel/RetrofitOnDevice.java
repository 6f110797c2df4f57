package com.calterel.android.calterel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Retrofit picks its platform by the VM's name: on a device (Dalvik) it answers callbacks on the main thread, under
 * the JVM on OkHttp's thread. Screens take their answers on the main thread as on a device; this swaps Retrofit's
 * platform for its Android one for a test, and back, dropping the app's clients built meanwhile.
 */
final class RetrofitOnDevice implements AutoCloseable {
    private final Field field;
    private final Object before;

    RetrofitOnDevice() throws Exception {
        dropClients();
        Class<?> platform = Class.forName("retrofit2.Platform");
        field = platform.getDeclaredField("PLATFORM");
        field.setAccessible(true);
        before = field.get(null);
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        put(android.newInstance());
    }

    private void put(Object value) throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    @Override
    public void close() throws Exception {
        put(before);
        dropClients();
    }

    /** The app's Retrofit clients keep the platform and the server they were built with: built anew on next use. */
    private static void dropClients() throws Exception {
        for (String manager : new String[]{"WeatherApiManager", "PushApiManager"}) {
            Field instance = Class.forName("com.calterel.android.calterel.manager.retrofit." + manager)
                    .getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
