/*
 * Wraps any registration reply in a LoginResponse carrying the original code and body, with no
 * decryption, so getKey on the result returns null.
 */
package com.amazon.aws.tvmclient;

public class RegisterResponseHandler extends ResponseHandler {
	private final String decryptionKey;
	
	public RegisterResponseHandler(String key) {
		this.decryptionKey = key;
	}
	
	@Override
	public Response handleResponse(int responseCode, String responseMessage) {
		LoginResponse response = null;
		if (responseCode == 200) {
			try 
			{
				response = new LoginResponse(responseCode, responseMessage);				
			} catch (Exception e) {
				response = new LoginResponse(500, e.getMessage());
			}
		} else {
			response = new LoginResponse(responseCode, responseMessage);
		}
		return response;
	}
}
