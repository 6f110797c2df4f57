// Part of the UMP stand-in (not a UMP class): encodes the core segment of an IAB TCF v2 consent string (bit fields,
// base64url without padding) for the purposes consented, with no vendors and no publisher restrictions.
package standin.ump;

import android.util.Base64;

public final class TcfString {

    public static final int CMP_ID = 300;
    public static final int CMP_VERSION = 2;
    public static final int POLICY_VERSION = 4;

    private TcfString() {
    }

    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        void add(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                bits.append(((value >> i) & 1L) == 1L ? '1' : '0');
            }
        }

        byte[] toBytes() {
            int n = (bits.length() + 7) / 8;
            byte[] out = new byte[n];
            for (int i = 0; i < bits.length(); i++) {
                if (bits.charAt(i) == '1') {
                    out[i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
            return out;
        }
    }

    private static int letter(char c) {
        return Character.toUpperCase(c) - 'A';
    }

    public static String encode(long timeMillis, boolean[] purposeConsents) {
        long deciseconds = timeMillis / 100L;
        Bits b = new Bits();
        b.add(2, 6);                 // Version
        b.add(deciseconds, 36);      // Created
        b.add(deciseconds, 36);      // LastUpdated
        b.add(CMP_ID, 12);           // CmpId
        b.add(CMP_VERSION, 12);      // CmpVersion
        b.add(1, 6);                 // ConsentScreen
        b.add(letter('I'), 6);       // ConsentLanguage "IT"
        b.add(letter('T'), 6);
        // VendorListVersion is always 1 here, whereas a real CMP writes the version of the Global
        // Vendor List it showed; since no vendor bits follow, no vendor ever gets consent from
        // this string.
        b.add(1, 12);                // VendorListVersion
        b.add(POLICY_VERSION, 6);    // TcfPolicyVersion
        b.add(1, 1);                 // IsServiceSpecific
        b.add(0, 1);                 // UseNonStandardTexts
        b.add(0, 12);                // SpecialFeatureOptIns
        for (int i = 0; i < 24; i++) {
            b.add(i < purposeConsents.length && purposeConsents[i] ? 1 : 0, 1); // PurposesConsent
        }
        b.add(0, 24);                // PurposesLITransparency
        b.add(0, 1);                 // PurposeOneTreatment
        b.add(letter('I'), 6);       // PublisherCC "IT"
        b.add(letter('T'), 6);
        b.add(0, 16);                // Vendor consents: MaxVendorId 0
        b.add(0, 1);                 //   IsRangeEncoding
        b.add(0, 16);                // Vendor legitimate interests: MaxVendorId 0
        b.add(0, 1);                 //   IsRangeEncoding
        b.add(0, 12);                // NumPubRestrictions
        return Base64.encodeToString(b.toBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
