/*
 * Provisions a caching shared service by storing a user-supplied certificate in the registry
 * service and in the local outbound trust store, and deletes the registry copy when the service is
 * deleted. Collaborating services are bound and unbound through set/unset pairs. createService and
 * deleteService both need a RestClientx: they use the caller's client when it is one, otherwise
 * they build one for the current security subject and close it afterwards. The X.509 certificate
 * factory is created once and shared by all later saves.
 */
package com.ibm.caching.service.internal;

import static java.util.logging.Level.FINE;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.plugin.services.PluginService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;

import org.apache.wink.client.RestClient;

public class CacheExternalServiceProvisioner implements ServiceProvisioner {

	private static final Logger logger = Logger.getLogger(CacheExternalServiceProvisioner.class.getCanonicalName());
	private final static String CLASS_NAME = CacheExternalServiceProvisioner.class.getName();

	private RegistryService registrySvc = null;
	private PluginService pluginSvc = null;
	private CommonService commonSvc = null;
	private GlobalContext _globalContext = null;
	private X509CertificateService _certSvc = null;
	/**
	 * Volatile so that the double-checked locking in getCertificateFactory publishes a fully built
	 * factory to other threads.
	 */
	private volatile CertificateFactory _certFactory = null;

	/**
	 * Together with SHARED_SERVICE_VERSION, this identifies the service entry for both the
	 * registry put in createService and the delete in deleteCertificate.
	 */
	private final static String SHARED_SERVICE_NAME = "caching";
	private final static String SHARED_SERVICE_VERSION = "2.0";

	/**
	 * Bind the X509 Certificate service to this Service Provisioner
	 * 
	 * @param svc
	 */
	protected void setCertService(X509CertificateService svc) {
		this._certSvc = svc;
	}// setCertService

	/**
	 * Unbind the X509 Certificate service to this Service Provisioner
	 * 
	 * @param svc
	 */
	protected void unsetCertService(X509CertificateService svc) {
		// Clears the field only when the unbound instance is the one currently held, so an unbind
		// that arrives after a newer bind leaves the newer service in place.
		if (svc == _certSvc) {
			this._certSvc = null;
		}
	}// unsetCertService

	/**
	 * Bind the CommonService to this Service Provisioner
	 * 
	 * @param svc
	 */
	protected void setCommonService(CommonService svc) {
		commonSvc = svc;
	}

	protected void unsetCommonService(CommonService svc) {
		if (svc == commonSvc) {
			commonSvc = null;
		}
	}

	/**
	 * Bind the GlobalContext service to this Service Provisioner
	 * 
	 * @param svc
	 */
	protected void setGlobalContext(GlobalContext svc) {
		_globalContext = svc;
	}

	protected void unsetGlobalContext(GlobalContext svc) {
		if (svc == _globalContext) {
			_globalContext = null;
		}
	}

	protected void setRegistryService(RegistryService svc) {
		registrySvc = svc;
	}

	protected void setPluginService(PluginService svc) {
		pluginSvc = svc;
	}

	protected void unsetRegistryService(RegistryService svc) {
		if (svc == registrySvc) {
			registrySvc = null;
		}
	}

	protected void unsetPluginService(PluginService svc) {
		if (svc == pluginSvc) {
			pluginSvc = null;
		}
	}

	/**
	 * Delete the certificate from the registry service.
	 * 
	 * @param clientx
	 * @param info
	 * @throws Exception
	 */
	private void deleteCertificate(RestClientx clientx, JSONObject info) throws Exception {
		final String METHOD_NAME = "deleteCertificate";
		logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { clientx, info });

		// With no registry service bound, nothing is deleted; a warning is logged and the method
		// returns without throwing.
		if (null != registrySvc) {
			try {
				registrySvc.deleteCertificate(clientx, (String) info.get("cloud_group"),
						SHARED_SERVICE_NAME, SHARED_SERVICE_VERSION);
			} catch (CredentialExpiredException e) {
				// Each of the three caught exception types is logged at FINE and rethrown
				// unchanged; any other exception propagates without logging.
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD_NAME, "Error deleting cerificate, credential have expired ",
							e);
				}
				throw e;
			} catch (HttpException e) {
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD_NAME,
							"Error deleting cerificate, HTTP error code: " + e.getStatusCode(), e);
				}
				throw e;
			} catch (MaestroSecurityException e) {
				if (logger.isLoggable(FINE)) {
					logger.logp(FINE, CLASS_NAME, METHOD_NAME, "Error deleting cerificate, security exception ", e);
				}
				throw e;
			}
		} else
			logger.log(Level.WARNING, "Registry service is null, Certificate was not stored properly");
		logger.exiting(CLASS_NAME, METHOD_NAME);
	}

	/**
	 * Save the new certificate in our trust store
	 * 
	 * @param certString
	 */
	private void saveCertificate(String certString) throws Exception {

		final String METHOD_NAME = "saveCertificate";
		// The string must decode to a certificate that CertificateFactory.generateCertificate can
		// parse, or the parse failure is wrapped below.
		InputStream is = new ByteArrayInputStream(certString.getBytes());
		// A random UUID gives each save a new alias, so saving the same certificate twice stores
		// it under two different "xsa_" aliases.
		String uuid = UUID.randomUUID().toString();

		Certificate cert = null;
		try {
			CertificateFactory cf = getCertificateFactory();
			cert = cf.generateCertificate(is);
			_certSvc.storeCertificateInOutboundTrustStore(cert, "xsa_" + uuid);
			if (logger.isLoggable(FINE)) {
				logger.logp(FINE, CLASS_NAME, METHOD_NAME, "Stored new certificate into the trust store");
			}
		} catch (Throwable t) {
			if (logger.isLoggable(FINE)) {
				logger.logp(FINE, CLASS_NAME, METHOD_NAME, "Error saving the certificate; " + t);
			}
			throw new Exception(t);

		} finally {
			if (null != is)
				try {
					// A failure to close the in-memory stream is ignored.
					is.close();
				} catch (Throwable t) {
				}

		}
	}

	/**
	 * Gets a CertificateFactory for X.509, created lazily on first use.
	 */
	private CertificateFactory getCertificateFactory() throws CertificateException {
		// The first check avoids locking once the factory exists; the second check inside the lock
		// stops two racing threads from both creating one.
		if (null == _certFactory) {
			synchronized (this) {
				if (null == _certFactory) {
					_certFactory = CertificateFactory.getInstance("X.509");
				}
			}
		}
		return _certFactory;
	}

	@Override
	public StateAndDescription createService(String serviceId, JSONObject info, RestClient restClient)
			throws Exception {
		final String METHOD_NAME = "createService";
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD_NAME, "createService: " + serviceId + "/" + info);
		}
		// info must hold a "cachingCertificate" entry; if that key is absent, toString throws a
		// NullPointerException before any client is obtained.
		String userCertificate = info.get("cachingCertificate").toString();
		boolean useClient = restClient instanceof RestClientx;
		RestClientx clientx = null;
		if (useClient) {
			clientx = (RestClientx) restClient;
		} else {
			Subject user = SecurityContextHelper.getCurrentSubject();
			// This path needs commonSvc to be bound; the client it returns is owned by this method
			// and is closed in the finally block.
			clientx = commonSvc.getRestClient(user);
		}
		try {
			if (null != registrySvc) {
				// The registry put runs before the trust-store save, so a registry failure skips
				// the local save entirely.
				registrySvc.putCertificate(clientx, userCertificate, (String) info.get("cloud_group"),
						SHARED_SERVICE_NAME, SHARED_SERVICE_VERSION);
			} else
				logger.log(Level.WARNING, "Registry service is null, Certificate was not stored properly");

			saveCertificate(userCertificate);
		} catch (Exception e) {

			// The failure is recorded with FFDC and rethrown, so the caller gets no state object.
			FFDCFilter.processException(e, getClass().getName(), METHOD_NAME, this);
			if (logger.isLoggable(FINE)) {
				logger.logp(FINE, CLASS_NAME, METHOD_NAME, "Error; " + e);
			}
			throw e;
		} finally {
			// Only a client created here is closed; a client passed in by the caller is left open
			// for the caller.
			if (!useClient)
				clientx.close();

		}
		StateAndDescription rc = new StateAndDescription(State.AVAILABLE, null);
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD_NAME, "createService returning " + rc.state);
		}
		return rc;
	}

	@Override
	public StateAndDescription deleteService(String serviceId, JSONObject info, RestClient restClient) {
		final String METHOD_NAME = "deleteService";
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD_NAME, "deleteService: " + info);
		}

		boolean useClient = restClient instanceof RestClientx;
		RestClientx clientx = null;
		if (useClient) {
			clientx = (RestClientx) restClient;
		} else {
			Subject user = SecurityContextHelper.getCurrentSubject();
			clientx = commonSvc.getRestClient(user);
		}
		try {
			// Any failure during deletion is recorded with FFDC and otherwise swallowed, so the
			// method still reports DELETED.
			deleteCertificate(clientx, info);

		} catch (Exception e) {
			FFDCFilter.processException(e, getClass().getName(), METHOD_NAME, this,
					new Object[] { clientx, info });
		} finally {
			if (!useClient)
				clientx.close();

		}
		return new StateAndDescription(State.DELETED, null);
	}

	@Override
	public StateAndDescription getServiceStateAndDescription(String serviceId, JSONObject info, RestClient restClient) {
		final String METHOD_NAME = "getServiceStateAndDescription";
		// No remote check is made: the state defaults to DELETED and becomes AVAILABLE, with info
		// as its description, whenever info is non-null.
		StateAndDescription rc = new StateAndDescription(State.DELETED, null);
		if (null != info) {
			rc.state = State.AVAILABLE;
			rc.serviceDescription = info;
		}
		if (logger.isLoggable(FINE)) {
			logger.logp(FINE, CLASS_NAME, METHOD_NAME, "getServiceState: " + rc.state);
		}
		return rc;
	}

}
