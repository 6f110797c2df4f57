/*
 * Tests FillGate, which sits between widget events and a single listener. Before FILL it holds
 * HEIGHT_CHANGED, and after FILL it replays only the latest height. A timeout started by
 * startTimeout sends TIMEOUT if no fill comes, and NO_FILL is final. The listener records the
 * event name, plus ":height" when the JSON has one. The gate's Handler uses the main looper, so
 * idleFor moves time on deterministically.
 */
package tv.melsadex.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FillGateTest {
    private final List<String> seen = new ArrayList<>();
    /**
     * A 1,000 ms timeout and a single listener that receives every forwarded event.
     */
    private final FillGate gate = new FillGate(new WidgetEventListener[] {
            (event, json) -> seen.add(event.name() + (json != null && json.has("height") ? ":" + json.optInt("height") : ""))
    }, 1_000L, new Handler(Looper.getMainLooper()));

    private static JSONObject height(int h) throws Exception {
        return new JSONObject().put("height", h);
    }

    @Test
    public void heightWaitsForTheFillAndOnlyTheLatestIsReplayed() throws Exception {
        gate.startTimeout();
        gate.onEvent(WidgetEvent.HEIGHT_CHANGED, height(100));
        gate.onEvent(WidgetEvent.HEIGHT_CHANGED, height(120));
        gate.onEvent(WidgetEvent.WIDGET_SETTINGS, null);
        // Both heights are held; WIDGET_SETTINGS passes straight through.
        assertEquals(Arrays.asList("WIDGET_SETTINGS"), seen);

        gate.onEvent(WidgetEvent.FILL, null);
        gate.onEvent(WidgetEvent.VIEWABILITY, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // After FILL the held height is sent once, with the latest value 120, and later events
        // pass through. The 5 s idle shows that no TIMEOUT follows a fill.
        assertEquals(Arrays.asList("WIDGET_SETTINGS", "FILL", "HEIGHT_CHANGED:120", "VIEWABILITY"), seen);
    }

    @Test
    public void withoutFillTheGateTimesOutAndDropsLaterEvents() throws Exception {
        gate.startTimeout();
        gate.onEvent(WidgetEvent.HEIGHT_CHANGED, height(100));
        // 1,001 ms is past the 1,000 ms timeout, so TIMEOUT fires. The FILL after it, the held
        // height and the restarted timeout all produce nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_001));
        gate.onEvent(WidgetEvent.FILL, null);
        gate.restartTimeout(10L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("TIMEOUT"), seen);
    }

    @Test
    public void restartedTimeoutCountsFromTheRestartAndNoFillIsFinal() throws Exception {
        gate.startTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // The restart at 900 ms cancels the 1,000 ms deadline; the new one is at 2,900 ms, which
        // the idle to 2,400 ms does not reach.
        gate.restartTimeout(2_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        // NO_FILL is forwarded. The FILL after it and the timeout due at 2,900 ms, which the 5 s
        // idle passes, are both dropped.
        gate.onEvent(WidgetEvent.NO_FILL, null);
        gate.onEvent(WidgetEvent.FILL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Arrays.asList("NO_FILL"), seen);
    }
}
