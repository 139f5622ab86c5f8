// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.utils;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A self-signed certificate with its private key.
 */
public class SelfSignedCertificate {
	private final Certificate certificate;
	private final PrivateKey key;

	public SelfSignedCertificate(Certificate certificate, PrivateKey key) {
		this.certificate = certificate;
		this.key = key;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getKey() {
		return key;
	}
}
