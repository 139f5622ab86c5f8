// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;

import java.util.Map;

/**
 * Builds the registry of a deployment from its documents, keyed by file name.
 */
public interface RegistryProvider {
	JSONArtifact getRegistry(String clientVersion, Map<String, JSONObject> deploymentInfo) throws HttpException;
}
