// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.json.java;

import java.util.HashMap;

/**
 * A JSON object.
 */
public class JSONObject extends HashMap<Object, Object> implements JSONArtifact {
	private static final long serialVersionUID = 1L;
}
