/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.tools;

/**
 * Work to do when the host shuts down.
 */
public final class ShutdownHooks {

	private ShutdownHooks() {
	}

	public static void addShutdownHook(Runnable hook) {
		Runtime.getRuntime().addShutdownHook(new Thread(hook));
	}
}
