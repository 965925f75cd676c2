/*
 * Builds the full URL of one TVM call when processRequest sends it.
 */
package com.amazon.aws.tvmclient;

public abstract class Request {
	public abstract String buildRequestUrl();
}
