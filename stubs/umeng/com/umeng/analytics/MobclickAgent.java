/*
 * Stand-in for the Umeng analytics SDK (an outside service): the calls the app makes, doing
 * nothing, as no statistics are sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}
