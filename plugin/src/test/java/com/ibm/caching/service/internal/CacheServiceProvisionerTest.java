/*
 * Checks the internal provisioner, which makes its own certificate. Create must answer AVAILABLE
 * with a key, a password and a base64 certificate, and must store that certificate, a 2048-bit RSA
 * one valid for 7300 days, in the trust store. CommonService is replaced so that every client it
 * hands out is one tracked instance, which lets a test see which clients the provisioner closes.
 * Delete removes the registry entry that create made, so a second delete gets 404.
 */
package com.ibm.caching.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner.State;
import com.ibm.maestro.iaas.ServiceProvisioner.StateAndDescription;

import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.junit.Before;
import org.junit.Test;

public class CacheServiceProvisionerTest {
	private final CacheServiceProvisioner provisioner = new CacheServiceProvisioner();
	private final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	private final JSONObject info = new JSONObject();
	private final TrackedClient commonClient = new TrackedClient();

	/**
	 * Records close() instead of logging, so a test can check whether the provisioner closed it.
	 */
	static class TrackedClient extends RestClientx {
		boolean closed;

		@Override
		public void close() {
			closed = true;
		}
	}

	public CacheServiceProvisionerTest() throws Exception {
		trustStore.load(null, null);
	}

	@Before
	public void bind() {
		provisioner.setCertService(new X509CertificateService(trustStore));
		provisioner.setRegistryService(new RegistryService());
		// Every request for a client returns commonClient, whatever user is passed.
		provisioner.setCommonService(new CommonService() {
			@Override
			public RestClientx getRestClient(Subject user) {
				return commonClient;
			}
		});
		info.put("cloud_group", "cg1");
	}

	@Test
	public void createStoresAndAnswersAGeneratedCertificate() throws Exception {
		StateAndDescription created = provisioner.createService("caching", info, null);

		assertEquals(State.AVAILABLE, created.state);
		assertNotNull(created.serviceDescription.get("cachingKey"));
		assertNotNull(created.serviceDescription.get("PASSWORD"));
		List<String> aliases = Collections.list(trustStore.aliases());
		assertEquals(1, aliases.size());
		X509Certificate stored = (X509Certificate) trustStore.getCertificate(aliases.get(0));
		// cachingCert is the stored certificate's DER encoding in plain base64, without PEM armour
		// or line breaks.
		assertEquals(created.serviceDescription.get("cachingCert"), Base64.getEncoder().encodeToString(stored.getEncoded()));
		assertEquals(2048, ((RSAPublicKey) stored.getPublicKey()).getModulus().bitLength());
		// 7300 days is twenty years of 365 days; the span from notBefore to notAfter is converted
		// to whole days.
		assertEquals(7300, TimeUnit.MILLISECONDS.toDays(stored.getNotAfter().getTime() - stored.getNotBefore().getTime()));
	}

	@Test
	public void deleteAfterCreateSucceedsAndASecondDeleteThrows404() throws Exception {
		provisioner.createService("caching", info, null);

		assertEquals(State.DELETED, provisioner.deleteService("caching", info, null).state);
		// The first delete removed the registry entry, so the second finds none and the stub
		// registry answers 404.
		HttpException e = assertThrows(HttpException.class, () -> provisioner.deleteService("caching", info, null));
		assertEquals(404, e.getStatusCode());
	}

	@Test
	public void onlyAClientTakenFromCommonServiceIsClosed() throws Exception {
		TrackedClient given = new TrackedClient();

		// A client passed in stays open after create, and create with its own client never touches
		// commonClient; delete, given null, takes commonClient and closes it.
		provisioner.createService("caching", info, given);
		assertFalse(given.closed);
		assertFalse(commonClient.closed);
		provisioner.deleteService("caching", info, null);
		assertTrue(commonClient.closed);
	}

	@Test
	public void stateIsDeletedWithoutInfoAndAvailableWithIt() {
		assertEquals(State.DELETED, provisioner.getServiceStateAndDescription("caching", null, null).state);
		StateAndDescription available = provisioner.getServiceStateAndDescription("caching", info, null);
		assertEquals(State.AVAILABLE, available.state);
		assertSame(info, available.serviceDescription);
	}
}
