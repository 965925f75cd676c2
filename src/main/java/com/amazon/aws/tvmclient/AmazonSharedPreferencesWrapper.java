/*
 * Stores and reads the TVM login state and the temporary AWS credentials in the given
 * SharedPreferences, one fixed key per value. AmazonTVMClient writes the device uid and key after
 * a successful login, and the credentials after each successful gettoken. Callers read the
 * credentials back with getCredentialsFromSharedPreferences and use areCredentialsExpired to
 * decide when a new token is needed. wipe clears both groups, so the device has to log in again
 * before it can get a token.
 */
package com.amazon.aws.tvmclient;

import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

/**
 * Keeps the device uid and key given at login, and the temporary credentials with their expiry
 * (milliseconds since the epoch), in the app's SharedPreferences.
 */
public class AmazonSharedPreferencesWrapper {
	private static final String AWS_DEVICE_UID = "AWS_DEVICE_UID";
	private static final String AWS_DEVICE_KEY = "AWS_DEVICE_KEY";
	private static final String AWS_ACCESS_KEY = "AWS_ACCESS_KEY";
	private static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
	private static final String AWS_SECURITY_TOKEN = "AWS_SECURITY_TOKEN";
	private static final String AWS_EXPIRATION_DATE = "AWS_EXPIRATION_DATE";

	/**
	 * The uid and key go in a single commit, so they are saved as a pair.
	 */
	public static void registerDeviceId(SharedPreferences sharedPreferences, String uid, String key) {
		sharedPreferences.edit().putString(AWS_DEVICE_UID, uid).putString(AWS_DEVICE_KEY, key).commit();
	}

	public static String getUidForDevice(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(AWS_DEVICE_UID, null);
	}

	public static String getKeyForDevice(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(AWS_DEVICE_KEY, null);
	}

	/**
	 * expirationDate must be a decimal count of milliseconds, because areCredentialsExpired reads
	 * it with Long.parseLong, which throws on any other text.
	 */
	public static void storeCredentialsInSharedPreferences(SharedPreferences sharedPreferences,
			String accessKey, String secretKey, String securityToken, String expirationDate) {
		sharedPreferences.edit().putString(AWS_ACCESS_KEY, accessKey)
				.putString(AWS_SECRET_KEY, secretKey)
				.putString(AWS_SECURITY_TOKEN, securityToken)
				.putString(AWS_EXPIRATION_DATE, expirationDate).commit();
	}

	/**
	 * Each value is read as it was stored, and any key never written gives null.
	 */
	public static AWSCredentials getCredentialsFromSharedPreferences(SharedPreferences sharedPreferences) {
		return new BasicSessionCredentials(sharedPreferences.getString(AWS_ACCESS_KEY, null),
				sharedPreferences.getString(AWS_SECRET_KEY, null),
				sharedPreferences.getString(AWS_SECURITY_TOKEN, null));
	}

	public static boolean areCredentialsExpired(SharedPreferences sharedPreferences) {
		String expiration = sharedPreferences.getString(AWS_EXPIRATION_DATE, null);
		// With a stored "1000", the credentials are still valid at time 999 and expired from 1000
		// on, and a missing expiry counts as expired.
		return expiration == null || System.currentTimeMillis() >= Long.parseLong(expiration);
	}

	/**
	 * The device uid and key go too, so getToken returns 401 until the next login.
	 */
	public static void wipe(SharedPreferences sharedPreferences) {
		sharedPreferences.edit().remove(AWS_DEVICE_UID).remove(AWS_DEVICE_KEY)
				.remove(AWS_ACCESS_KEY).remove(AWS_SECRET_KEY).remove(AWS_SECURITY_TOKEN)
				.remove(AWS_EXPIRATION_DATE).commit();
	}
}
