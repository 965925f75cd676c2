package com.amazon.aws.tvmclient;

import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utilities {
	/**
	 * The hex (lower case) HMAC-SHA256 of data under key.
	 */
	public static String getSignature(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			return BinaryUtils.toHex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The current time in ISO 8601, UTC, e.g. 2013-06-18T11:09:00.000Z.
	 */
	public static String getTimestamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * The string value of a top level field of a JSON object.
	 */
	public static String extractElement(String json, String element) throws Exception {
		return new JSONObject(json).getString(element);
	}
}
