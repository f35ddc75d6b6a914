package net.mivofen.common.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Messages given in parts are joined without separators.
 */
public class LogUtil {

	private static final String DEFAULT_TAG = "mivofen";

	public static void d(String msg) {
		Log.d(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void d(String tag, String... msgs) {
		StringBuilder sb = new StringBuilder();
		for (String msg : msgs) {
			sb.append(msg);
		}
		Log.d(tag, sb.toString());
	}

	public static void e(String tag, String method, Throwable tr) {
		Log.e(tag, method, tr);
	}

	/** name of the method that calls this one. */
	public static String getMethodName() {
		return new Throwable().getStackTrace()[1].getMethodName();
	}
}
