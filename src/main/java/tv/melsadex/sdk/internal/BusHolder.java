/*
 * Holds one process-wide Otto event bus and the immutable event types posted on it; ResponseCache,
 * for instance, posts a Label carrying a request id it has just stored. Otto routes events by
 * their class, so each nested class acts as its own subscription channel.
 */
package tv.melsadex.sdk.internal;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public abstract class BusHolder {

    /**
     * ThreadEnforcer.ANY allows posting and registering from any thread, and subscribers run on
     * the posting thread, so they cannot assume the main thread.
     */
    public static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus(){
        return bus;
    }

    public static class BaseMessage {
        private final String name;
        private final String payload;
        private final int code;


        public BaseMessage(String name, String payload, int code) {
            this.name = name;
            this.payload = payload;
            this.code = code;
        }
    }

    /**
     * Otto delivers an event to subscribers of its class and of its supertypes, so an
     * ExtendedMessage also reaches BaseMessage subscribers.
     */
    public static class ExtendedMessage extends BaseMessage {
        private final int extra;

        public ExtendedMessage(String name, String payload, int code, int extra) {
            super(name, payload, code);
            this.extra = extra;
        }
    }

    public static class LabelCount {

        private final String label;
        private final int count;

        public LabelCount(String label, int count) {
            this.label = label;
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Posted by ResponseCache.store with the request id it has just cached.
     */
    public static class Label {
        private final String text;

        public Label(String text) {
            this.text = text;
        }
    }

    public static class ValueHolder {
        private final String value;

        public ValueHolder(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
