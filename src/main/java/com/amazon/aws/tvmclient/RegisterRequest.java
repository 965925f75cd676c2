/*
 * Builds the user registration URL, sending the user name and password as query parameters. It
 * also derives a key from the user name plus endpoint, signed with the password; unlike login, the
 * app name is not included.
 */
package com.amazon.aws.tvmclient;

import com.amazonaws.util.HttpUtils;

public class RegisterRequest extends Request {
	private static final String LOG_TAG = "RegisterDeviceRequest";
    private final String endpoint;
    private final boolean useSSL;
    private final String username;
    private final String password;
    private final String decryptionKey;

    public RegisterRequest(String endpoint, boolean useSSL, 
    		String username, String password) {
    	this.endpoint = endpoint;
    	this.useSSL = useSSL;
    	this.username = username;
    	this.password = password;
    	// Any exception during derivation is discarded and the key stays null.
    	this.decryptionKey = this.computeDecryptionKey();
    }

    protected String computeDecryptionKey() {
    	String key = null;
       	try {
    		final String strToSign = username + this.endpoint;
    		key = Utilities.getSignature(strToSign, this.password);
    	} catch (Exception ex) {
    		
    	}
    	return key;
    }
    
    public String getDecryptionKey() {
    	return this.decryptionKey;
    }
    
	@Override
	public String buildRequestUrl() {
    	StringBuilder sb = new StringBuilder(this.useSSL?"https://":"http://");
    	sb.append(this.endpoint);
    	sb.append("/");
    	sb.append("registeruser");
		sb.append("?username=" + HttpUtils.urlEncode(this.username, false));
		// Both values are URL-encoded, so characters such as & or = in the password cannot break
		// the query string.
		sb.append("&password=" + HttpUtils.urlEncode(this.password, false));

    	return sb.toString();
    }

}
