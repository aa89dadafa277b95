/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;

import javax.swing.JComponent;

/**
 * The dialog content in which a connection is edited and saved.
 */
public abstract class AbstractConnectionGUI {

	private final ConnectionInformation connection;
	private final RepositoryLocation location;

	protected AbstractConnectionGUI(ConnectionInformation connection, RepositoryLocation location) {
		this.connection = connection;
		this.location = location;
	}

	public ConnectionInformation getConnection() {
		return connection;
	}

	public abstract JComponent getComponent();

	/**
	 * Writes the edits to the connection and, where it has one, to its entry.
	 */
	public void save() throws IOException {
		applyEdits();
		if (location != null) {
			location.storeConnection(connection);
		}
	}

	protected abstract void applyEdits();
}
