package com.solrevex.extension.sharepoint;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.sharepoint.connection.SharePointConnectionHandler;
import com.solrevex.extension.sharepoint.gui.SharePointConnectionGUIProvider;

import java.awt.Window;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * The plug-in's entry points that the host calls when it loads the extension.
 */
public final class PluginInitSharePoint {

	/**
	 * Only static entry points, so there are no instances.
	 */
	private PluginInitSharePoint() {
	}

	/**
	 * Registers the "cloud-sharepoint" connection type.
	 */
	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(new SharePointConnectionHandler());
	}

	/**
	 * Registers the dialog that edits "cloud-sharepoint" connections.
	 */
	public static void initGui(Window mainframe) {
		// Keyed by TYPE, so the provider is found only under that same key.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new SharePointConnectionGUIProvider(), TYPE);
	}
}
