/*
 * Provisions the shared caching service, version 2.0, for a cloud group. On create, it makes a
 * self-signed certificate, wraps it as PEM, publishes it to the registry under the request's
 * cloud_group, and adds it to the outbound trust store under a fresh alias. It returns the base64
 * certificate, the key and an XOR-encoded random password. On delete, it removes the registry
 * certificate stored under the same cloud group, name and version. The certificate and common
 * services must already be bound; only a missing registry service is tolerated, with a warning.
 */
package com.ibm.caching.service.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.common.utils.RandomPassword;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.common.utils.SelfSignedCertificate;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.plugin.services.PluginService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.utils.XOREncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.xml.bind.DatatypeConverter;

import org.apache.wink.client.RestClient;

/**
 * Service provisioner implementation
 */
public class CacheServiceProvisioner implements ServiceProvisioner {

    /**
     * Keyed by the canonical class name; every logp call passes CLASS_NAME so records carry the
     * class and method.
     */
    private static final Logger logger = Logger.getLogger(CacheServiceProvisioner.class.getCanonicalName());    
    private static final String CLASS_NAME = CacheServiceProvisioner.class.getName();
    /**
     * Name and version go with both putCertificate and deleteCertificate, so a delete finds the
     * entry that a create stored for the same cloud_group.
     */
    private static final String SHARED_SERVICE_NAME = "caching";
    private static final String SHARED_SERVICE_VERSION = "2.0";
    
    private RegistryService registrySvc = null;
    private PluginService pluginSvc = null;
    private CommonService commonSvc = null;
    private GlobalContext globalContext = null;
    private X509CertificateService certSvc =  null;
    /**
     * Volatile because getCertificateFactory reads it outside the lock; a thread sees either null
     * or a fully built factory.
     */
    private volatile CertificateFactory certFactory = null;

    /*
     * Standard OSGI setter/unsetter methods
     */
    protected void setCertService(X509CertificateService svc) {
        // The bind methods simply overwrite the field; the matching unset methods clear it only
        // for the same instance.
        this.certSvc = svc;
    }

    /**
     * Clears the reference only if it is the instance being unbound, so a replacement bound before
     * the old one is released is kept.
     */
    protected void unsetCertService(X509CertificateService svc) {
        if (svc == this.certSvc) {
            this.certSvc = null;
        }
    }    

    protected void setCommonService(CommonService svc) {
        this.commonSvc = svc;
    }

    protected void unsetCommonService(CommonService svc) {
        if (svc == this.commonSvc) {
            this.commonSvc = null;
        }
    }
    
    protected void setGlobalContext(GlobalContext svc) {
        this.globalContext = svc;
    }

    protected void unsetGlobalContext(GlobalContext svc) {
        if (svc == globalContext) {
            this.globalContext = null;
        }
    }

    protected void setRegistryService(RegistryService svc) {
        this.registrySvc = svc;
    }
    
    protected void setPluginService(PluginService svc) {
        this.pluginSvc = svc;
    }

    protected void unsetRegistryService(RegistryService svc) {
        if (svc == this.registrySvc) {
            this.registrySvc = null;
        }
    }
    
    protected void unsetPluginService(PluginService svc) {
        if (svc == this.pluginSvc) {
            this.pluginSvc = null;
        }
    }     
    
    /**
     * Delete certificate
     * 
     * @param clientx
     * @param info
     * @throws Exception
     */
    private void deleteCertificate(RestClientx clientx, JSONObject info) throws Exception {
        final String METHOD_NAME = "deleteCertificate";
        logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { clientx, info });

        // With no registry bound, only a warning is logged and the method returns normally, so
        // deleteService still reports DELETED.
        if (null != registrySvc) {
            try {
                // Reads cloud_group from info and casts it to String; a non-string value raises
                // ClassCastException, which none of the catches below handle.
                this.registrySvc.deleteCertificate(clientx, (String) info.get("cloud_group"), SHARED_SERVICE_NAME, SHARED_SERVICE_VERSION);
            } catch (CredentialExpiredException e) {
                // Each of the three catches only logs at FINE and rethrows the same exception; any
                // other exception passes through unlogged here.
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                            "Error deleting cerificate, credential have expired ", e);
                }
                throw e;
            } catch (HttpException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                            "Error deleting cerificate, HTTP error code: " + e.getStatusCode(), e);
                }
                throw e;
            } catch (MaestroSecurityException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME,
                            "Error deleting cerificate, security exception ", e);
                }
                throw e;
            }
        } else {
            logger.log(Level.WARNING, "Registry service is null, Certificate was not stored properly");
        }
        logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    
    /**
     * Generate certificate into the registry service
     * 
     * @param info
     * @param client
     * @throws Exception
     */
    private JSONObject generateCertificate(JSONObject info, RestClient client) throws Exception {
        final String METHOD_NAME = "generateCertificate";
        // A client passed in as RestClientx belongs to the caller and is not closed. Any other
        // client is ignored, and one is built for the current subject and closed in the finally
        // block.
        boolean useClient = client instanceof RestClientx;
        RestClientx clientx = null;
        if (useClient) {
            clientx = (RestClientx) client;
        } else {
            Subject user = SecurityContextHelper.getCurrentSubject();
            clientx = this.commonSvc.getRestClient(user);
        }

        try {
            // The certificate is dated from now and carries a fixed subject name; the numeric
            // arguments are passed through as given.
            SelfSignedCertificate sscert = certSvc.createSelfSignedCertificate(
                    "cn=XSA, ou=PureScale, o=IBM, c=US", 
                    2048, 7300, new Date());
            Certificate cert = sscert.getCertificate();

            // printBase64Binary yields one unbroken line of base64 over the DER bytes, which the
            // loop below splits.
            String encodedCert = DatatypeConverter.printBase64Binary(cert.getEncoded());
            int len = encodedCert.length();
            StringBuilder sb = new StringBuilder();            
            sb.append("-----BEGIN CERTIFICATE-----\n");
            // Wraps the base64 text at 64 characters per line as PEM, e.g. 130 characters give
            // lines of 64, 64 and 2. The break stops the loop after the last, possibly shorter,
            // line.
            for (int start = 0, end = 0; start < len; start = end) { 
                end = start + 64;
                if (end >= len) {
                    // Appends start up to len, not end, so the last line never reads past the
                    // string.
                    sb.append(encodedCert, start, len).append('\n');
                    break;
                }

                sb.append(encodedCert, start, end).append('\n');
            }
            sb.append("-----END CERTIFICATE-----");
            
            // Without a registry service, the certificate is still stored locally and returned.
            if (null != registrySvc) {
                // Publishes the full PEM text, header and footer included, under the same keys
                // deleteCertificate later uses.
                this.registrySvc.putCertificate(clientx, sb.toString(), (String) info.get("cloud_group"), SHARED_SERVICE_NAME,
                        SHARED_SERVICE_VERSION);
            } else {
                logger.log(Level.WARNING, "Registry service is null, Certificate was not stored properly");
            }
            
            // Stored from the PEM text rather than from cert, so the wrapped text itself is parsed
            // back.
            saveCertificate(sb.toString());
            // Reached only if the registry put and the trust-store save both succeeded; either
            // failure skips the result.
            JSONObject rc = new JSONObject();
            rc.put("cachingCert", encodedCert);
            // The certificate is returned as unwrapped base64 DER, not the PEM text.
            rc.put("cachingKey", DatatypeConverter.printBase64Binary(sscert.getKey().getEncoded()));
            return rc;

        } catch (Exception e) {
            // Records the failure with FFDC and rethrows unchanged, so createService gets no
            // state; the finally block still closes a client built here.
            FFDCFilter.processException(e, this.getClass().getName(), METHOD_NAME, this);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error generating the certificate; " + e);
            }
            throw e;
        } finally {
            // A client passed in is left open for the caller.
            if (!useClient) {
                clientx.close();
            }
        }
    }
    
    /**
     * Save certificate
     * 
     * @param certString
     * @throws Exception
     */
    private void saveCertificate(String certString) throws Exception {
        final String METHOD_NAME = "saveCertificate";
        // Each stored certificate gets its own alias "xsa_" plus a random UUID, so repeated calls
        // never reuse an alias.
        String uuid = UUID.randomUUID().toString();

        Certificate cert = null;
        // getBytes uses the platform default charset; the PEM text holds only ASCII header, footer
        // and base64 characters.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certString.getBytes());
        
        try {
            CertificateFactory cf = getCertificateFactory();
            // Parses the PEM text back into an X.509 certificate; a broken wrap or header would
            // fail here rather than at storage.
            cert = cf.generateCertificate(byteArrayInputStream);
            // Alias is "xsa_" plus the UUID, so earlier certificates in the trust store are not
            // replaced.
            certSvc.storeCertificateInOutboundTrustStore(cert, "xsa_"+uuid);
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Stored new certificate into the trust store");
            }
        } catch (Throwable t) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error saving the certificate; " + t);
            }
            throw new Exception(t);
        } finally {
            // The stream is never null at this point; closing a ByteArrayInputStream has no
            // effect, so close failures are only logged.
            if (null != byteArrayInputStream) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error closing Byte Array Input Stream ", e);
                    }
                }
            }
        }
    }
    
    /**
     * The factory is created once per instance and reused.
     */
    private CertificateFactory getCertificateFactory() throws CertificateException {
        // Double-checked locking: the first check skips the lock once the factory exists, and the
        // second stops two threads from both creating one.
        if (null == this.certFactory) {
            synchronized (this) {
                if (null == this.certFactory) {
                    this.certFactory = CertificateFactory.getInstance("X.509");
                }
            }
        }

        return this.certFactory;
    }
    
    /**
     * Create the service instance.
     */
    public StateAndDescription createService(String name, JSONObject info, RestClient restClient) throws Exception {

        final String METHOD_NAME = "createService";
        
        // Logs the whole info object at FINE, so its contents appear in the log when that level is
        // on.
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "createService: " + name + "/" + info);
        }

        
        //
        // Generate the certificate
        //
        JSONObject data = generateCertificate(info, restClient);

        //
        // Generate a random, encoded password
        //
        data.put("PASSWORD", XOREncoder.encode(RandomPassword.generate()));

        // By now data holds cachingCert and cachingKey from generateCertificate plus PASSWORD. Any
        // failure in certificate generation or storage has already thrown, so no AVAILABLE state
        // is returned.
        StateAndDescription state = new StateAndDescription(State.AVAILABLE, data);

        if (logger.isLoggable(Level.FINE)) {
            // Logs only the state, not the data, so the key and password stay out of this message.
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "createService returning " + state.state);
        }

        return state;
    }

    /**
     * Delete the service instance.
     */
    public StateAndDescription deleteService(String name, JSONObject info, RestClient client) throws Exception {

        final String METHOD_NAME = "deleteService";
        
        // name is not used for deletion; only cloud_group inside info picks what is removed.
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "deleteService: " + info);
        }
        // Same client ownership rule as generateCertificate: only a client built here is closed.
        boolean useClient = client instanceof RestClientx;
        RestClientx clientx = null;
        
        // A caller-supplied RestClientx is reused and left open.
        if (useClient) {
            clientx = (RestClientx) client;
        } else {
            Subject user = SecurityContextHelper.getCurrentSubject();
            clientx = this.commonSvc.getRestClient(user);
        }
        
        try {
            // Passes the same client to deleteCertificate, so the registry call runs as the caller
            // or as the current subject.
            deleteCertificate(clientx, info);
        } catch (Exception e) {
            // Unlike generateCertificate, FFDC here also records the client and info, then the
            // exception is rethrown and no DELETED state is returned.
            FFDCFilter.processException(e, this.getClass().getName(), METHOD_NAME, this, new Object[] { clientx, info });
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Error deleting cerificate, credential have expired ", e);
            }
            throw e;
        }finally {
            if (!useClient) {
                clientx.close();
            }
        }

        // Reached only if deleteCertificate did not throw. That includes the case where no
        // registry service is bound.
        return new StateAndDescription(State.DELETED, null);
    }

    /**
     * Return the service state
     */
    public StateAndDescription getServiceStateAndDescription(String name, JSONObject info, RestClient restClient) {
        
        // Takes no RestClient action; restClient and name are unused, and the answer depends only
        // on whether info is null.
        final String METHOD_NAME = "getServiceStateAndDescription";
        
        // No remote check is made. A null info means DELETED, and any non-null info is reported
        // AVAILABLE with info as its description.
        StateAndDescription rc = new StateAndDescription(State.DELETED, null);
        if (null != info) {
            rc.state = State.AVAILABLE;
            rc.serviceDescription = info;
        }
        
        if (logger.isLoggable(Level.FINE)) {
            // Logs only the resulting state; for example, a null info logs DELETED and returns a
            // null description.
            logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "getServiceState: "+rc.state);
        }
        
        return rc;        
    }
}
