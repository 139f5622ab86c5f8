/*
 * Checks the external registry provider by building an appmodel.json document whose model has a
 * service type and one node for each attributes object, then reading the registry built from it.
 * An External model yields the first node's host name and password under cache-ip and
 * cache-password, and any other type yields an empty registry.
 */
package com.ibm.caching.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CacheExternalRegistryProviderTest {
	private final CacheExternalRegistryProvider provider = new CacheExternalRegistryProvider();

	/**
	 * Each node wraps its attributes under "attributes", so two attribute objects give nodes
	 * [{attributes: first}, {attributes: second}]; the provider is activated again before each
	 * read.
	 */
	private JSONObject registryOf(String serviceType, JSONObject... nodeAttributes) throws Exception {
		JSONArray nodes = new JSONArray();
		for (JSONObject attributes : nodeAttributes) {
			JSONObject node = new JSONObject();
			node.put("attributes", attributes);
			nodes.add(node);
		}
		JSONObject model = new JSONObject();
		model.put("servicetype", serviceType);
		model.put("nodes", nodes);
		JSONObject appModel = new JSONObject();
		appModel.put("model", model);
		Map<String, JSONObject> documents = new HashMap<>();
		documents.put("appmodel.json", appModel);
		provider.activate(null);
		return (JSONObject) provider.getRegistry("1.0", documents);
	}

	private static JSONObject attributes(String hostName, String password) {
		JSONObject attributes = new JSONObject();
		attributes.put("cachingHostName", hostName);
		attributes.put("cachingPassword", password);
		return attributes;
	}

	@Test
	public void firstNodeOfExternalModelGivesIpAndPassword() throws Exception {
		JSONObject first = attributes("cache.local", "secret");
		JSONObject registry = registryOf("External", first, attributes("other", "x"));

		// Exactly two keys, holding only the first node's values, so the second node is ignored.
		assertEquals(2, registry.size());
		assertEquals("cache.local", registry.get("cache-ip"));
		assertEquals("secret", registry.get("cache-password"));
		// The caller's app model is left as it was.
		assertEquals(attributes("cache.local", "secret"), first);
	}

	@Test
	public void modelThatIsNotExternalGivesEmptyRegistry() throws Exception {
		assertTrue(registryOf("Internal", attributes("cache.local", "secret")).isEmpty());
	}
}
