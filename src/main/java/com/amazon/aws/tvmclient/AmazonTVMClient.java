/*
 * Sends the token vending machine calls as plain GET requests and turns each answer into a
 * Response. Each call builds a Request, and processRequest opens its URL, reads the body and hands
 * the status code and text to a ResponseHandler. login keeps the stored device uid, or makes a
 * random one, and saves it with the returned key only on success. getToken needs that uid and key,
 * so it only works after a successful login; it signs a timestamp, decrypts the answer with the
 * device key and stores the credentials.
 */
package com.amazon.aws.tvmclient;

import android.content.SharedPreferences;

import com.amazonaws.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Talks to the token vending machine: registeruser, login (gives this device's key, kept with
 * its uid) and gettoken (temporary credentials, encrypted with the device key).
 */
public class AmazonTVMClient {
	/**
	 * Holds the device uid and key and the fetched credentials, through
	 * AmazonSharedPreferencesWrapper.
	 */
	private final SharedPreferences sharedPreferences;
	/**
	 * Host (with an optional port) that every request URL is built on; the scheme comes from
	 * useSSL.
	 */
	private final String endpoint;
	private final String appName;
	private final boolean useSSL;

	public AmazonTVMClient(SharedPreferences sharedPreferences, String endpoint, String appName,
			boolean useSSL) {
		this.sharedPreferences = sharedPreferences;
		this.endpoint = endpoint;
		this.appName = appName;
		this.useSSL = useSSL;
	}

	public Response register(String username, String password) {
		RegisterRequest request = new RegisterRequest(endpoint, useSSL, username, password);
		// The handler gets the request's decryption key to read the encrypted answer.
		return processRequest(request, new RegisterResponseHandler(request.getDecryptionKey()));
	}

	public Response login(String username, String password) {
		String uid = AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences);
		// Reusing a stored uid keeps the same device identity across logins, and a new random uid
		// is made only when none is stored.
		if (uid == null) {
			uid = UUID.randomUUID().toString();
		}
		LoginRequest request = new LoginRequest(endpoint, useSSL, appName, uid, username, password);
		Response response = processRequest(request, new LoginResponseHandler(request.getDecryptionKey()));
		// The cast relies on the login handler returning a LoginResponse whenever the code is 200.
		if (response.requestWasSuccessful()) {
			AmazonSharedPreferencesWrapper.registerDeviceId(sharedPreferences, uid,
					((LoginResponse) response).getKey());
		}
		return response;
	}

	/**
	 * GET gettoken?uid&timestamp&signature, the signature being that of the timestamp under the
	 * device key. The answer decrypts to accessKey, secretKey, securityToken and expirationDate.
	 */
	public Response getToken() {
		final String uid = AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences);
		final String key = AmazonSharedPreferencesWrapper.getKeyForDevice(sharedPreferences);
		// Without a stored uid and key nothing is sent, and the caller gets 401.
		if (uid == null || key == null) {
			return new Response(401, "not logged in");
		}
		Request request = new Request() {
			@Override
			public String buildRequestUrl() {
				// The timestamp is made when processRequest builds the URL, so the signed time is
				// the sending time.
				String timestamp = Utilities.getTimestamp();
				return (useSSL ? "https://" : "http://") + endpoint + "/gettoken"
						+ "?uid=" + HttpUtils.urlEncode(uid, false)
						+ "&timestamp=" + HttpUtils.urlEncode(timestamp, false)
						+ "&signature=" + HttpUtils.urlEncode(Utilities.getSignature(timestamp, key), false);
			}
		};
		return processRequest(request, new ResponseHandler() {
			@Override
			public Response handleResponse(int responseCode, String responseMessage) {
				// Error answers are passed on unchanged and are not decrypted.
				if (responseCode != 200) {
					return new Response(responseCode, responseMessage);
				}
				try {
					// The device key from login is also the AES key of the answer.
					String json = AESEncryption.unwrap(responseMessage, key);
					AmazonSharedPreferencesWrapper.storeCredentialsInSharedPreferences(sharedPreferences,
							Utilities.extractElement(json, "accessKey"),
							Utilities.extractElement(json, "secretKey"),
							Utilities.extractElement(json, "securityToken"),
							Utilities.extractElement(json, "expirationDate"));
					return Response.SUCCESSFUL;
				} catch (Exception e) {
					// A failure to decrypt or parse becomes a 500 with the exception's message,
					// and nothing is stored.
					return new Response(500, e.getMessage());
				}
			}
		});
	}

	private Response processRequest(Request request, ResponseHandler handler) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.buildRequestUrl())
					.openConnection();
			int code = connection.getResponseCode();
			// For codes of 400 and up the body comes from the error stream, which can be null, so
			// the loop below checks for null before reading.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read gives -1 at the end of the stream, which ends the loop.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			connection.disconnect();
			return handler.handleResponse(code, out.toString("UTF-8"));
		} catch (Exception e) {
			// Any failure, such as a bad URL or an I/O error, becomes a 500 with the exception's
			// message and never reaches the handler.
			return new Response(500, e.getMessage());
		}
	}
}
