// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.http;

/**
 * A call to a platform service that its security refused.
 */
public class MaestroSecurityException extends Exception {
	private static final long serialVersionUID = 1L;
}
