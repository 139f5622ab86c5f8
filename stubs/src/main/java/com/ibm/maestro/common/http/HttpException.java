// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.http;

/**
 * A failed call to a platform service, with its HTTP status code.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public HttpException(int statusCode, String message) {
		super(statusCode + " " + message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
