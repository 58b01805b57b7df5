/*
 * Wraps android.util.Log at the debug, info and warn levels, so all of these messages can be
 * filtered by one tag.
 */
package iec.utils;

import android.util.Log;

/** The libraries' log, under one tag. */
public class ULog {

	private static final String TAG = "IEC";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}
}
