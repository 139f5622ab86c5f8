// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.common.services;

import com.ibm.maestro.common.utils.SelfSignedCertificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes self-signed certificates and keeps the outbound trust store, a KeyStore that its creator
 * hands it.
 */
public class X509CertificateService {
	private static final Logger logger = Logger.getLogger(X509CertificateService.class.getName());
	private final KeyStore outboundTrustStore;

	public X509CertificateService(KeyStore outboundTrustStore) {
		this.outboundTrustStore = outboundTrustStore;
	}

	public SelfSignedCertificate createSelfSignedCertificate(String dn, int keySize, int validityDays, Date start)
			throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(keySize);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name(dn);
		Date end = new Date(start.getTime() + TimeUnit.DAYS.toMillis(validityDays));
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(System.currentTimeMillis()), start, end, name, keys.getPublic());
		Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		return new SelfSignedCertificate(cert, keys.getPrivate());
	}

	public void storeCertificateInOutboundTrustStore(Certificate cert, String alias) throws KeyStoreException {
		outboundTrustStore.setCertificateEntry(alias, cert);
		logger.info("Stored a certificate in the outbound trust store under the alias " + alias);
	}
}
