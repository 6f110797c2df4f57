// Stand-in for Prebid Mobile org.prebid.mobile.Signals: the OpenRTB API frameworks a creative may use.
package org.prebid.mobile;

public class Signals {

    public static class Api {
        public static final Api VPAID_1 = new Api(1);
        public static final Api VPAID_2 = new Api(2);
        public static final Api MRAID_1 = new Api(3);
        public static final Api ORMMA = new Api(4);
        public static final Api MRAID_2 = new Api(5);
        public static final Api MRAID_3 = new Api(6);
        public static final Api OMID_1 = new Api(7);

        private final int value;

        public Api(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Api && ((Api) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
}
