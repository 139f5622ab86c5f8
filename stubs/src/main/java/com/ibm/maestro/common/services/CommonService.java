// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.services;

import com.ibm.maestro.common.http.RestClientx;

import javax.security.auth.Subject;

/**
 * Hands out REST clients to the platform's services.
 */
public class CommonService {

	public RestClientx getRestClient(Subject user) {
		return new RestClientx();
	}
}
