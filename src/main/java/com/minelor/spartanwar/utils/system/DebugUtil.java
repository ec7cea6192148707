/*
 * Static wrappers, one per level, that pass a tag and a message straight to android.util.Log.
 */
package com.minelor.spartanwar.utils.system;

import android.util.Log;

/**
 * Logging front end for the whole project, over android.util.Log.
 */
public class DebugUtil {

	public static void LogVerbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LogWarn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LogErr(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Sends the whole stack trace as one error-level message.
	 */
	public static void LogException(String tag, Exception e) {
		Log.e(tag, Log.getStackTraceString(e));
	}
}
