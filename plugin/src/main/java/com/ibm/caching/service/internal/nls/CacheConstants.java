package com.ibm.caching.service.internal.nls;

/**
 * Holds the names of the cache message bundle and its group, plus the caching JSON key.
 */
public class CacheConstants {


    /**
     * Resource bundle group name.
     */
    public static final String GROUP_NAME = "Cache";

    /**
     * Resource bundle name.
     */
    public static final String BUNDLE_NAME = "com.ibm.caching.service.internal.nls.CacheMessages";
    
    //json
    public static final String CACHING_JSON = "caching";
    
	
}
