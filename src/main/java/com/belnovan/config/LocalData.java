/*
 * Persists settings to the app's SharedPreferences file and mirrors string traffic into
 * AppSettings' in-memory map. putString and getString both copy the value there, so AppSettings
 * getters can see it; the int, long and boolean methods and writeKeyValueMap do not. Every write
 * commits synchronously before returning.
 */
package com.belnovan.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovan.util.FBLog;

import java.util.Iterator;
import java.util.Map;

/**
 * Wraps the "BelnoVanSettings" SharedPreferences. The handle is static, so all instances share
 * it. Until a non-null context is given, writes are skipped and reads return the default.
 */
public class LocalData {
	private static final boolean isLog = true;
	private static final String LOGTAG = "[LocalData]";

	private static SharedPreferences mPreferences = null;

	/**
	 * Creating an instance with a non-null context replaces the shared handle for every instance;
	 * a null context leaves any earlier handle in place.
	 */
	public LocalData(Context context) {
		try {
			if (null != context) {
				mPreferences = context.getApplicationContext()
						.getSharedPreferences("BelnoVanSettings",
								Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	public void putBoolean(String key, boolean value) {
		try {
			if (null != mPreferences) {
				mPreferences.edit().putBoolean(key, value).commit();
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * The file is committed first and the value is mirrored second, so if the commit throws,
	 * AppSettings is not updated.
	 */
	public void putString(String key, String value) {
		try {
			if (null != mPreferences) {
				mPreferences.edit().putString(key, value).commit();

				// the password is never written to the log
				String shownValue = AppKeys.KEY_PASSWORD.equals(key) ? "***" : value;
				FBLog.d(isLog, LOGTAG, "[writeKeyValue]key=" + key + ",value="
						+ shownValue);

				AppSettings.getInstance().putKeyValue(key, value);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	public void putInt(String key, int value) {

		try {
			FBLog.d(isLog, LOGTAG, "mPreferences.hashCode="
					+ mPreferences.hashCode());
			if (null != mPreferences) {
				mPreferences.edit().putInt(key, value).commit();
				FBLog.d(isLog, LOGTAG, "[writeKeyValue]key=" + key + ",value="
						+ value);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	public void putLong(String key, long value) {
		try {
			FBLog.d(isLog, LOGTAG, "mPreferences.hashCode="
					+ mPreferences.hashCode());
			if (null != mPreferences) {
				mPreferences.edit().putLong(key, value).commit();
				FBLog.d(isLog, LOGTAG, "[writeKeyValue]key=" + key + ",value="
						+ value);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * A null map or a missing handle does nothing. Unlike putString, these entries are not copied
	 * into AppSettings, which keeps its old values for these keys.
	 */
	public void writeKeyValueMap(Map<String, String> hashMap) {
		if (null != hashMap && null != mPreferences) {
			try {
				FBLog.d(isLog, LOGTAG, "mPreferences.hashCode="
						+ mPreferences.hashCode());
				// one editor collects all entries so that the commit writes them
				SharedPreferences.Editor editor = mPreferences.edit();
				Iterator<String> keyIterator = hashMap.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = keyIterator.next();
					String value = hashMap.get(key);
					editor.putString(key, value);
					String shownValue = AppKeys.KEY_PASSWORD.equals(key) ? "***" : value;
					FBLog.d(isLog, LOGTAG, "[writeKeyValueMap]key=" + key
							+ ",value=" + shownValue);
				}
				editor.commit();
			} catch (Exception e) {
				FBLog.e(e);
			}
		}
	}

	/**
	 * The result, whether the stored value or the default, is also written into AppSettings. For
	 * example, getString("userName", "") with nothing stored puts "" under userName there.
	 */
	public String getString(String key, String defaultValue) {
		String value = defaultValue;

		try {
			if (null != mPreferences) {
				FBLog.d(isLog, LOGTAG, "mPreferences.hashCode="
						+ mPreferences.hashCode());
				value = mPreferences.getString(key, defaultValue);
				AppSettings.getInstance().putKeyValue(key, value);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
		return value;
	}

	/**
	 * If the key holds a value of another type, SharedPreferences throws ClassCastException; it is
	 * caught and logged, and the default is returned.
	 */
	public int getInt(String key, int defaultValue) {
		int value = defaultValue;
		try {
			if (null != mPreferences) {
				FBLog.d(isLog, LOGTAG, "mPreferences.hashCode="
						+ mPreferences.hashCode());
				value = mPreferences.getInt(key, defaultValue);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
		return value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			if (null != mPreferences) {
				value = mPreferences.getBoolean(key, defaultValue);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
		return value;
	}

	public long getLong(String key, long defaultValue) {
		long value = defaultValue;

		try {
			if (null != mPreferences) {
				value = mPreferences.getLong(key, defaultValue);
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
		return value;
	}

	/**
	 * Returns null when there is no handle yet, so callers must check the result before using it.
	 */
	public Map<String, ?> getAll() {
		if (null != mPreferences) {
			return mPreferences.getAll();
		}

		return null;
	}

	/**
	 * Clears only the preferences file; the values already mirrored into AppSettings stay until
	 * AppSettings.clear is called.
	 */
	public void clearAll() {
		if (null != mPreferences) {
			mPreferences.edit().clear().commit();
		}
	}
}
