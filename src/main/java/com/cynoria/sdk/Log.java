package com.cynoria.sdk;

/**
 * Log calls of the sdk packages, handed on to android.util.Log. v formats its message with
 * String.format when arguments are given.
 */
public class Log {

	public static void v(String tag, String msg, Object... args) {
		android.util.Log.v(tag, args.length == 0 ? msg : String.format(msg, args));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
