/*
 * Stateless static helpers for screen units, device and app facts, e-mail checks, fonts from raw
 * resources and MD5 digests. The two device identifiers are not computed here; they come from the
 * BDArenaConnectorCore singleton. The MD5 methods share one hex encoder, which BDHashing uses for
 * request signatures. Failures of package lookup, file reading and font loading are caught, and
 * callers get an empty string or null instead of an exception.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Device, app and conversion helpers of the arena library.
 */
public class BDUtils {

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// densityDpi over 160 is the scale from dp to pixels; for example on a 480 dpi screen the
		// factor is 3, so 10 dp gives 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// This is the inverse of convertDpToPixel: on the same 480 dpi screen, 30 px gives back 10
		// dp.
		return px / (metrics.densityDpi / 160f);
	}

	/** The device identifier the core authenticates with (the advertising id or its fallback). */
	public static String getUniqueDeviceIdentifier() {
		return BDArenaConnectorCore.getInstance().getUDID();
	}

	public static String getAdvertisingIdentifier() {
		return BDArenaConnectorCore.getInstance().getAdvertisingId();
	}

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceModel() {
		// Manufacturer and model are joined by a single space, for example "Acme X1".
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found; if it is not, the version is sent as
			// an empty string rather than failing the caller.
			return "";
		}
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static boolean isEmailValid(String email) {
		// A null address is invalid without touching the pattern; otherwise the whole string must
		// match Android's EMAIL_ADDRESS pattern, not just part of it.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Loads a font kept as a raw resource (copied to the cache folder first, as Typeface reads
	 * fonts from files); null when the resource is missing or is no font.
	 */
	public static Typeface getFontFromRes(Context context, int resource) {
		if (resource == 0)
			return null;
		// Each resource id gets its own cache file, so two fonts never overwrite each other; the
		// file is rewritten on every call.
		File file = new File(context.getCacheDir(), "bdfont_" + resource);
		try {
			InputStream in = context.getResources().openRawResource(resource);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				// The loop copies the resource in 8 KB chunks until read reports the end of the
				// stream.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
			return Typeface.createFromFile(file);
		} catch (Exception e) {
			// Any failure ends here, whether a missing resource, a failed write or a file that is
			// not a font, and the caller gets null.
			return null;
		}
	}

	public static String md5(String s) {
		// The string is turned into bytes with the platform's default charset before hashing, so
		// the server must hash the same bytes for signatures to match.
		return md5(s.getBytes());
	}

	/** MD5 of a file's content in hex, or null when the file cannot be read. */
	public static String md5FromFile(String path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					digest.update(buf, 0, n);
			} finally {
				in.close();
			}
			return hex(digest.digest());
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * MD5 is a standard algorithm of the Java platform; null is returned only if it is missing.
	 */
	private static String md5(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, and the mask turns negative bytes into 0 to 255;
	 * for example -1 gives "ff", and a 16-byte MD5 digest gives 32 characters.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
