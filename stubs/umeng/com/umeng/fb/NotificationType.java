/*
 * Stand-in for the Umeng feedback SDK (an outside service): how new replies are announced.
 */
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
