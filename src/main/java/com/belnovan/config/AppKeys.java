/*
 * Builds the string keys under which settings are stored: fixed names, plus helpers that append
 * "_" and a user name or family id so that each account or family gets its own entry in one flat
 * key space. AppSettings and LocalData both store values under these keys. The one helper that
 * builds a file path instead of a key relies on AppSettings having its picture folder set, which
 * createLocalFolder does.
 */
package com.belnovan.config;

import java.io.File;

public class AppKeys {
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_PASSWORD = "passWord";

	public static final String KEY_FAMILY_MEMBERS = "family_members";
	public static final String KEY_FAMILY_MEMBER_NICKNAMES = "family_member_nicknames";
	public static final String KEY_FAMILY_SNS_ARN = "family_sns_arn";
	public static final String KEY_SQS_ARN = "queue_arn";
	
	public static final String KEY_QUEUE_URL = "queue_url";
	public static final String KEY_FAMILY_KEY = "familyKey";

	public static final String KEY_NICK_NAME = "nick_name";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_SUBSCRIBE_ARN = "subscribe_arn";
	public static final String KEY_FAMILY_ID = "familyId";
	public static final String KEY_FAMILY_NAME = "familyName";
	public static final String KEY_AVATAR_FILE = "avatar_file";
	public static final String KEY_HAS_SETPERMISSION = "has_setpermission";
	public static final String KEY_LASTUPDATE_DYNAMIC_TIME = "lastupdate_dynamic_time";
	public static final String DOWNLOAD_URL="http://apk-store.example/client.apk";
	
	/**
	 * The key is scoped by user name, so each account on the device keeps its own family id. For
	 * example, user "alice" gives "familyId_alice", and a null user name gives "familyId_null"
	 * through string concatenation.
	 */
	public static String genFamilyIdKey(String userName) {
		return KEY_FAMILY_ID + "_" + userName;
	}
	
	/**
	 * Scoped by family id rather than user, so every account in the same family shares this entry.
	 */
	public static String genFamilyKeyKey(String familyId) {
		return KEY_FAMILY_KEY + "_" + familyId;
	}
	
	public static String genFamilyNameKey(String familyId) {
		return KEY_FAMILY_NAME + "_" + familyId;
	}

	public static String genSqsArnKey(String userName) {
		return KEY_SQS_ARN + "_" + userName;
	}

	public static String genQueueUrlKey(String userName) {
		return KEY_QUEUE_URL + "_" + userName;
	}

	public static String genSnsArnKey(String familyId) {
		return KEY_FAMILY_SNS_ARN + "_" + familyId;
	}
	
	/**
	 * For example, family "f7" gives "family_members_f7".
	 */
	public static String genFamilyMemberKey(String familyId) {
		return KEY_FAMILY_MEMBERS + "_" + familyId;
	}
	
	public static String genFamilyMemberNickNames(String familyId) {
		return KEY_FAMILY_MEMBER_NICKNAMES + "_" + familyId;
	}

	public static String genAvatarFileKey(String userName) {
		return KEY_AVATAR_FILE + "_" + userName;
	}

	public static String genNickNameKey(String userName) {
		return KEY_NICK_NAME + "_" + userName;
	}

	public static String genEmailKey(String userName) {
		return KEY_EMAIL + "_" + userName;
	}
	
	public static String genGenderKey(String userName) {
		return KEY_GENDER + "_" + userName;
	}
	
	/**
	 * Joins the picture folder and the key with the platform separator. If the picture path was
	 * never set, getLocalPicPath returns null and the result begins with "null".
	 */
	public static String genAvatarFilePath(String avatarFileKey)
	{
		return AppSettings.getInstance().getLocalPicPath()+File.separator+avatarFileKey;
	}

	/**
	 * The prefix is the last-update-time key, so this entry shares its naming with that setting
	 * rather than with a separate id key.
	 */
	public static String genFamilyMaxDynamicIdKey(String familyId) {
		return KEY_LASTUPDATE_DYNAMIC_TIME + "_" + familyId;
	}

}
