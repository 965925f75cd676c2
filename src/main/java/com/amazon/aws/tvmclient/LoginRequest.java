/*
 * Builds a login URL for a token endpoint that does not carry the password itself. A key is
 * derived once from the user name, app name, endpoint and password, and it signs the current
 * timestamp. getDecryptionKey exposes the same key so the reply can be decoded.
 */
package com.amazon.aws.tvmclient;

import com.amazonaws.util.HttpUtils;

public class LoginRequest extends Request {
	private static final String LOG_TAG = "LoginRequest";
    private final String endpoint;
    private final boolean useSSL;
    private final String appName;
    private final String uid;
    private final String username;
    private final String password;
    private final String decryptionKey;

    public LoginRequest(String endpoint, boolean useSSL, String appName, 
    		String uid, String username, String password) {
    	this.endpoint = endpoint;
    	this.useSSL = useSSL;
    	this.appName = appName;
    	this.uid = uid;
    	this.username = username;
    	this.password = password;
    	// Derived in the constructor, so the key is fixed for the lifetime of this request; any
    	// exception during derivation leaves it null.
    	this.decryptionKey = this.computeDecryptionKey();
    }

    protected String computeDecryptionKey() {
    	String key = null;
       	try {
    		// The string is the user name, then the app name, then the endpoint; changing this
    		// order or content changes the derived key.
    		final String strToSign = username + this.appName + this.endpoint;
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
    	final String timeStamp = Utilities.getTimestamp();    	
    	// The timestamp is taken at build time, so each call to buildRequestUrl yields a fresh
    	// timestamp and signature under the derived key.
    	final String signature = Utilities.getSignature(timeStamp, this.decryptionKey);
    	sb.append("login");
		sb.append("?uid=" + HttpUtils.urlEncode(this.uid, false));
		sb.append("&username=" + HttpUtils.urlEncode(this.username, false));
		sb.append("&timestamp=" + HttpUtils.urlEncode(timeStamp, false));
		sb.append("&signature=" + HttpUtils.urlEncode(signature, false));
    	return sb.toString();
    }
}
