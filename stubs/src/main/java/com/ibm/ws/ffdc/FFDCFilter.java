// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records failures for first-failure data capture.
 */
public class FFDCFilter {
	private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

	public static void processException(Throwable t, String sourceId, String probeId, Object callerThis) {
		logger.logp(Level.WARNING, sourceId, probeId, "Recorded " + t);
	}

	public static void processException(Throwable t, String sourceId, String probeId, Object callerThis,
			Object[] objectArray) {
		processException(t, sourceId, probeId, callerThis);
	}
}
