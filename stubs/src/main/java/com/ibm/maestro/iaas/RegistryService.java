// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.iaas;

import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialExpiredException;

/**
 * The registry service: keeps the shared services' certificates in memory by cloud group,
 * service name and version.
 */
public class RegistryService {
	private static final Logger logger = Logger.getLogger(RegistryService.class.getName());
	private final Map<String, String> certificates = new ConcurrentHashMap<>();

	public void putCertificate(RestClientx client, String pem, String cloudGroup, String serviceName, String version) {
		certificates.put(key(cloudGroup, serviceName, version), pem);
		logger.info("Registered the " + serviceName + " " + version + " certificate for cloud group " + cloudGroup);
	}

	public void deleteCertificate(RestClientx client, String cloudGroup, String serviceName, String version)
			throws CredentialExpiredException, HttpException, MaestroSecurityException {
		if (certificates.remove(key(cloudGroup, serviceName, version)) == null) {
			throw new HttpException(404, "No " + serviceName + " " + version + " certificate for cloud group " + cloudGroup);
		}
		logger.info("Deleted the " + serviceName + " " + version + " certificate of cloud group " + cloudGroup);
	}

	private static String key(String cloudGroup, String serviceName, String version) {
		return cloudGroup + "/" + serviceName + "/" + version;
	}
}
