/*
 * Builds the registry object for an external caching service from the application model in the
 * deployment documents. When the model's service type is External, it copies the host name and
 * password attributes of the first node into a new object under renamed keys. The activate and
 * deactivate hooks keep no state, so getRegistry works from its arguments alone.
 */
package com.ibm.caching.service.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.iaas.RegistryProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

public class CacheExternalRegistryProvider implements RegistryProvider {
	private final static String CLASS_NAME = CacheExternalRegistryProvider.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	protected void activate(ComponentContext componentContext) {

	}

	protected void deactivate(ComponentContext componentContext) {

	}

	@Override
	public JSONArtifact getRegistry(String clientVersion, Map<String, JSONObject> deploymentInfo)
			throws HttpException {
		final String METHOD = "getRegistry";
		JSONObject registry = new JSONObject();

		JSONObject appModelDoc = deploymentInfo.get("appmodel.json");

		if (appModelDoc != null) {
			JSONObject model = (JSONObject) appModelDoc.get("model");

			if (model != null) {
				String serviceType = (String)model.get("servicetype");
				// The check is case-sensitive and handles null: when servicetype is missing, the
				// check fails and the method falls through to the empty result.
				if("External".equals(serviceType)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "External service");
					JSONArray nodes = (JSONArray) model.get("nodes");
					// Only the first node is read; the registry is built from its attributes.
					JSONObject node = (JSONObject) nodes.get(0);
					if(node != null) {
						registry = (JSONObject)node.get("attributes");
						if(registry != null) {
							logger.logp(Level.FINE, CLASS_NAME, METHOD, "registry " + registry.keySet());
							String cacheIP = (String)registry.get("cachingHostName");
							String cachePassword = (String)registry.get("cachingPassword");
							// cache-ip and cache-password
							registry = new JSONObject();
							registry.put("cache-ip", cacheIP);
							registry.put("cache-password", cachePassword);
							
						}
					}
					// External services return here. The result is null when the first node has no
					// attributes.
					return registry;
				}
			}
		}
		logger.logp(Level.FINE, CLASS_NAME, METHOD, "registry " + registry);
		// Every other case returns an empty object.
		return registry;
	}

}
