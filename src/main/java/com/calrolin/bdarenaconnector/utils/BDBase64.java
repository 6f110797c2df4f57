package com.calrolin.bdarenaconnector.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 of the arena protocol (standard alphabet, padded). Decoding skips white space, so line
 * breaks and the framing newlines of the sockets do no harm; anything else that is not Base64 is
 * an IOException.
 */
public class BDBase64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws IOException {
		return decode(s.getBytes(StandardCharsets.US_ASCII));
	}

	public static byte[] decode(byte[] source) throws IOException {
		StringBuilder clean = new StringBuilder(source.length);
		for (byte b : source) {
			if (b != ' ' && b != '\n' && b != '\r' && b != '\t')
				clean.append((char) b);
		}
		try {
			return java.util.Base64.getDecoder().decode(clean.toString());
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 input: " + e.getMessage());
		}
	}
}
