// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.plugin.services;

/**
 * The platform's plug-in service, bound into the provisioners.
 */
public interface PluginService {
}
