// Host part of the Robolectric runs (as Robolectric is the device): Robolectric runs the JVM's java.text, whose
// SimpleDateFormat refuses the pattern letter 'c' (a stand-alone day of the week) that Android's accepts. A test class
// that runs this runner, and names the app's classes that use 'c' in its instrumentedPackages, has their calls of
// SimpleDateFormat.applyPattern take the JVM's nearest letter, 'E' (the day of the week), outside quoted text.
package host;

import static java.lang.invoke.MethodType.methodType;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Robolectric runner that adds one interceptor to those its superclass finds, so pattern calls
 * from instrumented classes go through jvmPattern.
 */
public class AndroidDateFormatRunner extends RobolectricTestRunner {
    public AndroidDateFormatRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // Copies the superclass's interceptors into a new list, so the defaults stay in force and
        // this one is only added.
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new ApplyPatternInterceptor());
        return interceptors;
    }

    /** The pattern with every unquoted 'c' as 'E'. */
    static String jvmPattern(String android) {
        StringBuilder sb = new StringBuilder(android.length());
        // Tracks whether the scan is inside a quoted literal; a doubled quote toggles twice and so
        // leaves the state unchanged.
        boolean quoted = false;
        for (char ch : android.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            }
            // Example: "cccc 'c'" becomes "EEEE 'c'", because the quote characters flip quoted
            // around the last c and are copied themselves.
            sb.append(!quoted && ch == 'c' ? 'E' : ch);
        }
        return sb.toString();
    }

    public static void applyPattern(SimpleDateFormat format, String pattern) {
        format.applyPattern(jvmPattern(pattern));
    }

    public static class ApplyPatternInterceptor extends Interceptor {
        public ApplyPatternInterceptor() {
            super(new MethodRef(SimpleDateFormat.class, "applyPattern"));
        }

        /**
         * Gives Robolectric a function that replaces the call: value is the SimpleDateFormat the
         * call was made on, params[0] the Android pattern.
         */
        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            return (theClass, value, params) -> {
                applyPattern((SimpleDateFormat) value, (String) params[0]);
                // applyPattern returns void, so there is no result to pass back.
                return null;
            };
        }

        /**
         * The method-handle form of the same replacement; its type takes the receiver first and
         * then the pattern, matching the static applyPattern.
         */
        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(AndroidDateFormatRunner.class, "applyPattern",
                    methodType(void.class, SimpleDateFormat.class, String.class));
        }
    }
}
