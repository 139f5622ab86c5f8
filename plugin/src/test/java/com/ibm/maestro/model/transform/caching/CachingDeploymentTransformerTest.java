/*
 * Checks the size conversions: size 5 gives 6400 MB, which is 1280 per unit, and 2 containers,
 * half of 5 rounded down; no size gives 10240 MB and 4 containers.
 */
package com.ibm.maestro.model.transform.caching;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CachingDeploymentTransformerTest {
	private final CachingDeploymentTransformer transformer = new CachingDeploymentTransformer();

	@Test
	public void sizeGivesOverprovisionedMemoryAndHalfAsManyContainers() {
		assertEquals(6400, transformer.convertCachingVMSizeToMemory("5"));
		assertEquals(2, transformer.convertCachingVMSizeToContainers("5"));
	}

	@Test
	public void noSizeGivesDefaults() {
		assertEquals(10240, transformer.convertCachingVMSizeToMemory(null));
		assertEquals(4, transformer.convertCachingVMSizeToContainers(null));
	}
}
