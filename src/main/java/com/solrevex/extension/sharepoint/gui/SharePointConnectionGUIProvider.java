package com.solrevex.extension.sharepoint.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * This is a minimal implementation for ConnectionGUIProvider. It does not require any additional
 * information but provides basic implementation which returns new GUI object based on
 * SharePointConnectionGUI class.
 */
public class SharePointConnectionGUIProvider implements ConnectionGUIProvider {

	/**
	 * A new GUI is built for every edit, so the per-GUI OAuth object is never shared between
	 * dialogs.
	 */
	@Override
	public AbstractConnectionGUI edit(final Window parent, final ConnectionInformation connection, final RepositoryLocation location,
			final boolean editable) {
		return new SharePointConnectionGUI(parent, connection, location, editable);
	}

}
