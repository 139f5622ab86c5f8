/*
 * Checks the external provisioner with the services bound in bind(): each test makes a self-signed
 * certificate and puts it into info as PEM text under cachingCertificate, with cloud group cg1.
 * Create must register the certificate in the registry and store it in the trust store. Delete
 * answers DELETED even after the registry entry is gone, and the state depends only on whether
 * info is null.
 */
package com.ibm.caching.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner.State;
import com.ibm.maestro.iaas.ServiceProvisioner.StateAndDescription;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CacheExternalServiceProvisionerTest {
	private final CacheExternalServiceProvisioner provisioner = new CacheExternalServiceProvisioner();
	private final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	private final X509CertificateService certSvc = new X509CertificateService(trustStore);
	private final RegistryService registrySvc = new RegistryService();
	private final JSONObject info = new JSONObject();
	private Certificate given;

	/**
	 * A key store must be loaded before use, so the constructor loads it empty; because JUnit
	 * builds a new instance for each test, every test starts with no aliases.
	 */
	public CacheExternalServiceProvisionerTest() throws Exception {
		trustStore.load(null, null);
	}

	@Before
	public void bind() throws Exception {
		provisioner.setCertService(certSvc);
		provisioner.setRegistryService(registrySvc);
		provisioner.setCommonService(new CommonService());
		given = certSvc.createSelfSignedCertificate("cn=external", 1024, 1, new Date()).getCertificate();
		info.put("cloud_group", "cg1");
		// PEM armour around MIME base64 split into 64-character lines by newlines, the usual text
		// layout of a certificate.
		info.put("cachingCertificate", "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(given.getEncoded())
				+ "\n-----END CERTIFICATE-----\n");
	}

	@Test
	public void createRegistersAndStoresTheGivenCertificate() throws Exception {
		assertEquals(State.AVAILABLE, provisioner.createService("caching", info, null).state);

		// In the stub, deleting the caching 2.0 entry for cg1 throws HttpException 404 when there
		// is none, so this line passing proves that create registered the certificate under that
		// key.
		registrySvc.deleteCertificate(null, "cg1", "caching", "2.0");

		List<String> aliases = Collections.list(trustStore.aliases());
		assertEquals(1, aliases.size());
		assertEquals(given, trustStore.getCertificate(aliases.get(0)));
	}

	@Test
	public void deleteAnswersDeletedEvenWhenTheRegistryFails() throws Exception {
		provisioner.createService("caching", info, null);

		assertEquals(State.DELETED, provisioner.deleteService("caching", info, null).state);
		// The first delete already removed the registry entry, which this 404 confirms, yet the
		// second delete still answers DELETED.
		assertThrows(HttpException.class, () -> registrySvc.deleteCertificate(null, "cg1", "caching", "2.0"));
		assertEquals(State.DELETED, provisioner.deleteService("caching", info, null).state);
	}

	@Test
	public void createWithoutCertificateThrows() {
		info.remove("cachingCertificate");

		assertThrows(NullPointerException.class, () -> provisioner.createService("caching", info, null));
	}

	@Test
	public void stateIsDeletedWithoutInfoAndAvailableWithIt() {
		assertEquals(State.DELETED, provisioner.getServiceStateAndDescription("caching", null, null).state);
		StateAndDescription available = provisioner.getServiceStateAndDescription("caching", info, null);
		assertEquals(State.AVAILABLE, available.state);
		assertSame(info, available.serviceDescription);
	}
}
