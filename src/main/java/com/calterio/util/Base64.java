/*
 * Decodes Base64 text with Android's default flags. Bad input, including null, is reported as an
 * IOException, so callers handle one checked exception type.
 */
package com.calterio.util;

import java.io.IOException;

/**
 * Base64 decoding of the configuration values the server sends.
 */
public class Base64 {

    public static byte[] decode(String s) throws IOException {
        if (s == null) throw new IOException("null input");
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
