/*
 * Keeps settings in an in-memory string map inside a lazily created singleton, together with the
 * local root and picture folder paths. Per-user getters and setters build their key from the
 * current user name, so setUserName has to run first; otherwise getUserName returns "" and they
 * use keys such as "nick_name_". LocalData copies strings into this map whenever it writes or
 * reads them, so the map holds only values that passed through during this process.
 * createLocalFolder must run before the path getters return anything but null.
 */
package com.belnovan.config;

import android.os.Environment;

import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

import java.io.File;
import java.util.HashMap;

public class AppSettings {

	private static AppSettings sAppSettings = null;

	private final boolean isLog = true;
	private final String LOGTAG = "AppSettings";
	private HashMap<String, String> mPreferences = new HashMap<String, String>();

	private AppSettings() {
	}

	public static AppSettings getInstance() {
		if (sAppSettings == null) {
			sAppSettings = new AppSettings();
		}
		return sAppSettings;
	}

	/**
	 * A missing key gives "" rather than null, but a key stored with a null value returns null.
	 */
	public String getValue(String key) {
		String result = "";
		if (mPreferences.containsKey(key)) {
			result = mPreferences.get(key);
		}
		return result;
	}

	public void clear() {
		mPreferences.clear();
	}

	public void putKeyValue(String key, String value) {
		// the password is never written to the log
		String shownValue = AppKeys.KEY_PASSWORD.equals(key) ? "***" : value;
		FBLog.d(isLog, LOGTAG, "key=" + key + ",value=" + shownValue);
		mPreferences.put(key, value);
	}

	/**
	 * A missing key or a value that does not parse gives 0, and the parse failure is logged; for
	 * example "12" gives 12 and "abc" gives 0.
	 */
	public int getIntValue(String key) {
		int result = 0;
		try {
			if (mPreferences.containsKey(key)) {
				result = Integer.parseInt(mPreferences.get(key));
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
		return result;
	}

	/**
	 * 默认的应用设置
	 */
	private String localRootPath;
	private String localPicPath;

	/**
	 * Needs both a non-empty user name and a non-empty password entry (a digest, set at login).
	 */
	public boolean isConfigAccount() {
		return !(UtilFuncs.isStrNullOrEmpty(getPassWord()) || UtilFuncs
				.isStrNullOrEmpty(getUserName()));
	}

	public String getLocalRootPath() {
		return localRootPath;
	}

	public void setLocalRootPath(String localRootPath) {
		this.localRootPath = localRootPath;
	}

	public String getLocalPicPath() {
		return localPicPath;
	}

	public void setLocalPicPath(String localPicPath) {
		this.localPicPath = localPicPath;
	}

	/**
	 * Chooses a base directory: external storage if it is mounted and writable, else the download
	 * cache if writable, else the data directory plus "/data/com.belnovan". With external storage
	 * at /sdcard, this yields /sdcard/belnovan and /sdcard/belnovan/pic. The results of mkdirs are
	 * not checked, and any exception is only logged.
	 */
	public void createLocalFolder() {
		try {
			String SDPATH = "";
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().canWrite()) {
				SDPATH = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				if (Environment.getDownloadCacheDirectory().canWrite()) {
					SDPATH = Environment.getDownloadCacheDirectory()
							.getAbsolutePath();
				} else {
					SDPATH = Environment.getDataDirectory().getAbsolutePath()
							+ "/data/com.belnovan";
				}
			}
			// Both paths are assigned before the directories are created, so they are set even if
			// creation fails.
			localRootPath = SDPATH + "/belnovan";

			localPicPath = localRootPath + "/pic";

			File homeDir = new File(localRootPath);
			if (!homeDir.exists()) {
				homeDir.mkdirs();
			}

			File picDir = new File(localPicPath);
			if (!picDir.exists()) {
				picDir.mkdirs();
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	// 用户名/密码
	public String getUserName() {
		return getValue(AppKeys.KEY_USER_NAME);
	}

	public void setUserName(String value) {
		putKeyValue(AppKeys.KEY_USER_NAME, value);
	}

	public String getPassWord() {
		return getValue(AppKeys.KEY_PASSWORD);
	}

	public void setPassWord(String value) {
		putKeyValue(AppKeys.KEY_PASSWORD, value);
	}

	// 昵称
	public String getNickName() {
		// Falls back to the user name when no nickname is stored, so an empty result means the
		// user name is empty too.
		String result = getValue(AppKeys.genNickNameKey(getUserName()));

		if (UtilFuncs.isStrNullOrEmpty(result)) {
			result = getUserName();
		}
		return result;
	}

	public void setNickName(String nickName) {
		putKeyValue(AppKeys.genNickNameKey(getUserName()), nickName);
	}

	// 家庭ID
	public String getFamilyId() {
		return getValue(AppKeys.genFamilyIdKey(getUserName()));
	}

	public void setFamilyId(String familyId) {
		putKeyValue(AppKeys.genFamilyIdKey(getUserName()), familyId);
	}

	/**
	 * A null or empty key gives "" instead of a path. This joins with "/", while
	 * AppKeys.genAvatarFilePath uses File.separator.
	 */
	public String getPicFilePathByUrlKey(String urlKey) {
		String result = "";

		if (!UtilFuncs.isStrNullOrEmpty(urlKey)) {
			result = this.getLocalPicPath() + "/" + urlKey;
		}
		return result;
	}

	/**
	 * Returns only the stored file key; pass it to getPicFilePathByUrlKey to get the file
	 * location.
	 */
	public String getMyAvatarFileKey() {
		return this.getValue(AppKeys.genAvatarFileKey(getUserName()));
	}

}
