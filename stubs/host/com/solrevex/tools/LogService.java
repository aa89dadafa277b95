/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.tools;

import java.util.logging.Logger;

/**
 * The host's log.
 */
public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	private LogService() {
	}

	public static Logger getRoot() {
		return ROOT;
	}
}
