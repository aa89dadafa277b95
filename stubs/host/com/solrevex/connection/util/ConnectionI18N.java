/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

import com.solrevex.tools.I18N;

/**
 * Display texts of connection parameters.
 */
public final class ConnectionI18N {

	private ConnectionI18N() {
	}

	/**
	 * The text of "connection.type.group.key.label" in the bundle, else the default.
	 */
	public static String getParameterName(String type, String group, String key, String defaultValue) {
		String bundleKey = "connection." + type + "." + group + "." + key + ".label";
		return I18N.getGUIBundle().containsKey(bundleKey) ? I18N.getGUIBundle().getString(bundleKey) : defaultValue;
	}
}
