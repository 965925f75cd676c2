package com.amazon.aws.tvmclient;

import com.amazonaws.util.BinaryUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TVM answers hex(iv + ciphertext), AES/CBC/PKCS5Padding with a 16 byte iv, under a key
 * given as 32 hex characters (AES-128).
 */
public class AESEncryption {
	public static String unwrap(String data, String key) throws Exception {
		byte[] bytes = BinaryUtils.fromHex(data.trim());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BinaryUtils.fromHex(key), "AES"),
				new IvParameterSpec(bytes, 0, 16));
		return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
	}
}
