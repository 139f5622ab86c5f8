// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.ws.security.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes passwords kept in the platform's configuration: XOR with a fixed key, then base64
 * behind a marker.
 */
public class XOREncoder {
	private static final String MARKER = "{xor}";
	private static final byte KEY = 0x2A;

	public static String encode(String password) {
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= KEY;
		}
		return MARKER + Base64.getEncoder().encodeToString(bytes);
	}
}
