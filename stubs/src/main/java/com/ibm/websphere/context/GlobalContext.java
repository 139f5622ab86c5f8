// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.websphere.context;

/**
 * The platform's global context, bound into the provisioners.
 */
public interface GlobalContext {
}
