/*
 * Holds an HTTP-style status code and a text message for the result of a TVM call. Only code 200
 * counts as success.
 */
package com.amazon.aws.tvmclient;

public class Response {
	/**
	 * A shared success value with no message.
	 */
	public static final Response SUCCESSFUL = new Response(200, null);

	private final int responseCode;
	private final String responseMessage;

	public Response(int responseCode, String responseMessage) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public String getResponseMessage() {
		return this.responseMessage;
	}

	public boolean requestWasSuccessful() {
		return this.responseCode == 200;
	}
}
