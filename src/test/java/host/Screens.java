// Host part of the Robolectric runs: what the screen tests wait for and read on a screen, as a user would see it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until done holds (background threads post their answers to it), at most 20 s. */
    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        // Idles the looper before each check, so answers already posted are delivered before done
        // is read.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                // Sleeps between passes so background threads can post. The deadline is tested
                // only after a sleep, so a last pass can start just before 20 s.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Whether a shown text view under view holds text. */
    public static boolean hasText(View view, String text) {
        // A view that is not shown, or lies under a hidden parent, never counts; isShown covers
        // both.
        if (!view.isShown()) return false;
        // Substring match on the displayed text.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
