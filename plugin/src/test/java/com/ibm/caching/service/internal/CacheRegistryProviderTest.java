/*
 * Checks the internal registry provider against documents keyed by file name, built with small
 * object and array helpers; every test has a registry.json with deployment-id d-1. The registry
 * takes cache-deployment from registry.json, cache-ip from the Caching-Master instance in
 * deployment.json, and cache-password from a Caching-Master template in topology.json. An External
 * app model empties the registry, and an absent document drops its key.
 */
package com.ibm.caching.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class CacheRegistryProviderTest {
	private final CacheRegistryProvider provider = new CacheRegistryProvider();
	private final Map<String, JSONObject> documents = new HashMap<>();

	/**
	 * Takes alternating keys and values, so object("a", 1, "b", 2) is {a=1, b=2}; an odd count
	 * throws ArrayIndexOutOfBoundsException at the last key.
	 */
	static JSONObject object(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		array.addAll(Arrays.asList(values));
		return array;
	}

	static JSONObject template(String name, JSONObject... roles) {
		return object("name", name, "roles", array((Object[]) roles));
	}

	@Before
	public void activate() {
		provider.activate(null);
		documents.put("registry.json", object("deployment-id", "d-1"));
	}

	@Test
	public void registryHasDeploymentMasterIpAndPassword() throws Exception {
		// The slave entries come first in both documents, yet the ip and password must come from
		// the master ones.
		documents.put("deployment.json", object("instances", object(
				"Caching-Slave.2", object("private-ip", "10.0.0.6"),
				"Caching-Master.1", object("private-ip", "10.0.0.5"))));
		documents.put("topology.json", object("vm-templates", array(
				template("Caching-Slave", object("name", "Caching", "parms", object("PASSWORD", "slave"))),
				template("Caching-Master", object("name", "Caching", "parms", object("PASSWORD", "master"))))));

		assertEquals(object("cache-deployment", "d-1", "cache-ip", "10.0.0.5", "cache-password", "master"),
				provider.getRegistry("1.0", documents));
	}

	@Test
	public void externalAppModelGivesEmptyRegistry() throws Exception {
		documents.put("appmodel.json", object("model", object("servicetype", "External")));

		assertTrue(((JSONObject) provider.getRegistry("1.0", documents)).isEmpty());
	}

	@Test
	public void missingDocumentLeavesOutItsKey() throws Exception {
		documents.put("appmodel.json", object("model", object("servicetype", "Internal")));

		assertEquals(object("cache-deployment", "d-1"), provider.getRegistry("1.0", documents));
	}

	@Test
	public void passwordComesFromFirstMasterTemplateWhoseCachingRoleHasOne() throws Exception {
		// The first master template has no parms and the second puts a role not named Caching
		// ahead of its Caching role, so "first" is the first PASSWORD found under a role named
		// Caching.
		documents.put("topology.json", object("vm-templates", array(
				template("Caching-Master", object("name", "Caching")),
				template("Caching-Master", object("name", "Other", "parms", object("PASSWORD", "other")),
						object("name", "Caching", "parms", object("PASSWORD", "first"))),
				template("Caching-Master", object("name", "Caching", "parms", object("PASSWORD", "second"))))));

		assertEquals("first", ((JSONObject) provider.getRegistry("1.0", documents)).get("cache-password"));
	}
}
