// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.utils;

import java.security.AccessController;

import javax.security.auth.Subject;

/**
 * The user on whose behalf the platform calls.
 */
public class SecurityContextHelper {

	/**
	 * The Subject of the calling access-control context, null when there is none.
	 */
	@SuppressWarnings("removal")
	public static Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
