/*
 * Turns a status code and body into a Response, unchanged by default.
 */
package com.amazon.aws.tvmclient;

public class ResponseHandler {
	public Response handleResponse(int responseCode, String responseMessage) {
		return new Response(responseCode, responseMessage);
	}
}
