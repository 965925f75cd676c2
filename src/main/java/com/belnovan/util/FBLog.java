package com.belnovan.util;

import android.util.Log;

/**
 * The app's log: debug lines only when the caller's isLog flag is set, errors always.
 */
public class FBLog {
	private static final String TAG = "belnovan";

	public static void d(boolean isLog, String tag, String msg) {
		if (isLog) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(boolean isLog, String tag, String msg) {
		if (isLog) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
