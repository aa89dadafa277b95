/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Gives the dialog in which a connection of one type is edited.
 */
public interface ConnectionGUIProvider {

	AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable);
}
