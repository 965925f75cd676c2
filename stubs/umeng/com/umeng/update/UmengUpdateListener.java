/*
 * Stand-in for the Umeng update SDK (an outside service): told the answer to an update check.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
