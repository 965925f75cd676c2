/*
 * Stand-in for the Umeng feedback SDK (an outside service): there is no feedback server, so
 * opening the feedback screen is only recorded, and no reply ever comes.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {
	/** How many times the feedback screen was asked for. */
	public static int sOpenCount = 0;

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		sOpenCount++;
	}
}
