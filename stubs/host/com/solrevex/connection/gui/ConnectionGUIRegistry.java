/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection dialogs' providers, by connection type.
 */
public enum ConnectionGUIRegistry {

	INSTANCE;

	private final Map<String, ConnectionGUIProvider> providers = new HashMap<>();

	public void registerGUIProvider(ConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	public ConnectionGUIProvider getGUIProvider(String type) {
		return providers.get(type);
	}
}
