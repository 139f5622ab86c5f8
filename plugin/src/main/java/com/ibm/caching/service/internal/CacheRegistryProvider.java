/*
 * Builds a JSON registry for a caching deployment from deployment documents passed in by file
 * name, giving the deployment id, the caching master's private IP and its password. getRegistry
 * reads appmodel.json first and returns an empty object when the service type is External.
 * Otherwise it fills keys from registry.json, deployment.json and topology.json in turn, skipping
 * each step whose document is absent. The activate and deactivate hooks do nothing, so no state is
 * kept between calls.
 */
package com.ibm.caching.service.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.iaas.RegistryProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

public class CacheRegistryProvider implements RegistryProvider {
	private static final String CLASS_NAME = CacheRegistryProvider.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	
	
	protected void activate(ComponentContext componentContext) {}
	protected void deactivate(ComponentContext componentContext) {}
	
	@Override
	public JSONArtifact getRegistry(String clientVersion,
			Map<String, JSONObject> deploymentInfo) throws HttpException {
		final String METHOD = "getRegistry";
		JSONObject registry = new JSONObject();
		JSONObject doc;
		JSONObject model;
		String serviceType;
		
		//
		// Look in the app model to find out the service type
		//
		JSONObject appModelDoc = deploymentInfo.get("appmodel.json"); 
		if (appModelDoc != null) {
			model = (JSONObject) appModelDoc.get("model");
			
			//
			// Get the service type
			//
			if (model != null) {
				serviceType = (String) model.get("servicetype");
				// Calling equals on the literal lets a missing or null servicetype fall through to
				// the normal path instead of throwing.
				if ("External".equals(serviceType)) {
					logger.logp(Level.WARNING, CLASS_NAME, METHOD, "External service, use the CacheExternalRegistryProvider instead");
					return registry;
				}
			}
		}		
		
		//
		// Find the deployment-id
		//
		doc = deploymentInfo.get("registry.json"); 
		if (doc != null) {
			String deploymentId = (String) doc.get("deployment-id");
			registry.put("cache-deployment", deploymentId);
		}
		//
		// Find the IP of the caching master 
		//
		doc = deploymentInfo.get("deployment.json");
		if (doc != null) {
			String masterIP = null;
	        JSONObject instances = (JSONObject)doc.get("instances");
	        if (null != instances) {
	            Set<Map.Entry<Object, Object>> entries = instances.entrySet();
	            for (Map.Entry<Object, Object> entry : entries) {
	            	// Instance keys are matched by substring, so any instance whose name contains
	            	// Caching-Master qualifies. The loop does not stop at the first match, so with
	            	// several matches the last one iterated sets cache-ip.
	            	if (((String)entry.getKey()).contains("Caching-Master")) {
	            		JSONObject master = (JSONObject) entry.getValue();
	            		masterIP = (String) master.get("private-ip");
	            		registry.put("cache-ip", masterIP);
	                    logger.logp(Level.FINE, CLASS_NAME, METHOD, "Found caching master ip ["+masterIP+"]");
	            	}
	            }
	        }
		}
		
		//
		// Get the password for the caching master 
		//
		doc = deploymentInfo.get("topology.json");
		if (doc != null) {
			String password = null;
			JSONObject parms;
	        JSONArray templates = (JSONArray)doc.get("vm-templates");
	        if (null != templates) {
	        	Iterator<?> it = templates.iterator();
	        	// Templates are searched only until a password is found. A Caching role whose
	        	// parms lack PASSWORD yields null, so the search goes on. Unlike the instance keys
	        	// above, the template name must equal Caching-Master exactly.
	        	while(it.hasNext() && null==password) {
	        		JSONObject template = (JSONObject)it.next();
	        		if ("Caching-Master".equals(template.get("name"))) {
	     	            JSONArray roles = (JSONArray)template.get("roles");
	    	            if (null != roles) {
	    	            	Iterator<?> it2 = roles.iterator();
	    	            	while(it2.hasNext() && null==password) {
	    	            		JSONObject role = (JSONObject)it2.next();
	    		        		if ("Caching".equals(role.get("name"))) {
	    		        			parms = (JSONObject)role.get("parms");
	    		        			if (null != parms) {
	    		        				password = (String) parms.get("PASSWORD");
	    		    	                logger.logp(Level.FINE, CLASS_NAME, METHOD, "Found password");
	    		    	                // A later matching role may overwrite this entry if the
	    		    	                // value just put was null.
	    		    	                registry.put("cache-password", password);
	    		        			}
	    		        		}
	    	            	}
	    	            }
	        		}
	        	}
	        }
		}
		
		// Only the key names are logged, so the password value never reaches the log.
		logger.logp(Level.FINE, CLASS_NAME, METHOD, "registry keys "+registry.keySet());
		return registry;
	}
	
}
