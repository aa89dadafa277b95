/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.gui.tools;

import com.solrevex.tools.LogService;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Error dialogs; without a screen the error is only logged.
 */
public final class SwingTools {

	private SwingTools() {
	}

	public static void showSimpleErrorMessage(String key, Throwable error) {
		LogService.getRoot().log(Level.SEVERE, key + ": " + error.getMessage(), error);
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, error.getMessage(), key, JOptionPane.ERROR_MESSAGE);
		}
	}
}
