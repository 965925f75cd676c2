/*
 * Turns a login reply into a LoginResponse: on 200 the body is unwrapped with the first 32
 * characters of the derived key, and its key element is extracted.
 */
package com.amazon.aws.tvmclient;

public class LoginResponseHandler extends ResponseHandler {
	private final String decryptionKey;
	
	public LoginResponseHandler(String key) {
		this.decryptionKey = key;
	}
	
	@Override
	public Response handleResponse(int responseCode, String responseMessage) {
		LoginResponse response = null;
		if (responseCode == 200) {
			try {
				final String encryptedData = responseMessage;
				// A null key, or one shorter than 32 characters, throws here and is reported as a
				// 500 response.
				String subKey = decryptionKey.substring(0, 32);
				String key = AESEncryption.unwrap(encryptedData, subKey);
				key = Utilities.extractElement(key, "key");
				response = new LoginResponse(key);
			} catch (Exception e) {
				response = new LoginResponse(500, e.getMessage());
			}
		} else {
			response = new LoginResponse(responseCode, responseMessage);
		}
		return response;
	}
}
