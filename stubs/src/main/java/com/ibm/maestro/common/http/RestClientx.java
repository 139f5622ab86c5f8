// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.http;

import java.util.logging.Logger;

import org.apache.wink.client.RestClient;

/**
 * A REST client to the platform's services that its user closes when done.
 */
public class RestClientx extends RestClient {

	/**
	 * Nothing is held open here, so closing only logs.
	 */
	public void close() {
		Logger.getLogger(RestClientx.class.getName()).fine("Closed a REST client");
	}
}
