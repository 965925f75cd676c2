package com.belnovan.util;

import java.util.List;

/**
 * Lists of ids are stored as one comma-separated string.
 */
public class StringUtils {

	/**
	 * "a,b" gives {"a", "b"}; null or "" gives null.
	 */
	public static String[] strToStrList(String str, String separator) {
		if (UtilFuncs.isStrNullOrEmpty(str)) {
			return null;
		}
		return str.split(separator);
	}

	/**
	 * {"a", "b"} gives "a,b"; null gives "".
	 */
	public static String strListToStr(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String s : list) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}
}
