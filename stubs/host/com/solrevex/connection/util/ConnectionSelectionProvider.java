/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

/**
 * An operator that takes a connection through a selector.
 */
public interface ConnectionSelectionProvider {

	ConnectionInformationSelector getConnectionSelector();

	void setConnectionSelector(ConnectionInformationSelector selector);
}
