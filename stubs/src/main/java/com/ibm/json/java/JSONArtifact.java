// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.json.java;

/**
 * Marks a JSON object or array.
 */
public interface JSONArtifact {
}
