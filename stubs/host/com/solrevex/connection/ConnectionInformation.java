/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.operator.IOObject;

/**
 * A connection as it travels between operators: its configuration.
 */
public class ConnectionInformation implements IOObject {

	private final ConnectionConfiguration configuration;

	ConnectionInformation(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}
}
