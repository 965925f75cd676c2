/*
 * Login result holding either the extracted key with code 200, or an error code and message with a
 * null key.
 */
package com.amazon.aws.tvmclient;

public class LoginResponse extends Response {

	private final String key;
	
    public LoginResponse(int responseCode, String responseMessage) {
    	super(responseCode, responseMessage);
    	this.key = null;
    }

	public LoginResponse(String key) {
		super(200, null);
		this.key = key;
	}
	
	public String getKey() {
		return this.key;
	}
}
