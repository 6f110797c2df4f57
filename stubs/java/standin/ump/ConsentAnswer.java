// Part of the UMP stand-in (not a UMP class): the answer the stand-in consent form records when shown. A test sets
// it; the default is consent to all purposes.
package standin.ump;

public enum ConsentAnswer {

    /** Consent to all 11 TCF purposes. */
    CONSENT_ALL,
    /** Consent to no purpose. */
    REJECT_ALL;

    private static volatile ConsentAnswer current = CONSENT_ALL;

    public static ConsentAnswer get() {
        return current;
    }

    public static void set(ConsentAnswer answer) {
        current = answer == null ? CONSENT_ALL : answer;
    }

    /** The consent given to TCF purposes 1..11. */
    public boolean[] purposeConsents() {
        boolean[] purposes = new boolean[11];
        for (int i = 0; i < purposes.length; i++) {
            // Only all-or-nothing answers exist here; a real UMP form also allows per-purpose
            // choices.
            purposes[i] = this == CONSENT_ALL;
        }
        return purposes;
    }
}
