/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

/**
 * Builds a connection from its configuration.
 */
public class ConnectionInformationBuilder {

	private final ConnectionConfiguration configuration;

	public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionInformation build() {
		return new ConnectionInformation(configuration);
	}
}
