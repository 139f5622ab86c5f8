// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.utils;

import java.security.SecureRandom;

/**
 * Random passwords for new service instances.
 */
public class RandomPassword {
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String generate() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}
}
