/*
 * Checks how MelsadexAdMobErrorMapper turns reason strings into AdMob error codes: a "-disabled"
 * suffix gives 1 only for nativePlacement, and unknown reasons give 0.
 */
package tv.melsadex.adapter.admob;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MelsadexAdMobErrorMapperTest {
    private static int map(String reason) {
        return MelsadexAdMobErrorMapper.INSTANCE.mapErrorCode(reason);
    }

    @Test
    public void reasonsMapToAdMobCodes() {
        assertEquals(9, map("notFilled"));
        assertEquals(2, map("networkError"));
        assertEquals(2, map("timeout"));
        assertEquals(0, map("serverError"));
        assertEquals(11, map("badResponse"));
        assertEquals(11, map("vastError303"));
        assertEquals(1, map("nativePlacement-disabled"));
        assertEquals(0, map("foo-disabled"));
        assertEquals(0, map("Ad expired"));
    }
}
