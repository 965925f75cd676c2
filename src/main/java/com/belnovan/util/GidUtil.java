package com.belnovan.util;

/**
 * Makes ids from the current time in milliseconds, so that they sort by time; an id is always
 * above the one before it, even within the same millisecond.
 */
public class GidUtil {
	private static long sLastId = 0;

	private static synchronized long nextId() {
		sLastId = Math.max(sLastId + 1, System.currentTimeMillis());
		return sLastId;
	}

	public static String genDynamicGid(String familyId, int isPublic) {
		return String.valueOf(nextId());
	}

	public static String genCommentGid(String dynamicId) {
		return String.valueOf(nextId());
	}

	public static String genPicFileName(String userName) {
		return userName + "_" + nextId() + ".jpg";
	}

	public static String genAvatarFileName(String userName) {
		return userName + "_avatar_" + nextId();
	}
}
