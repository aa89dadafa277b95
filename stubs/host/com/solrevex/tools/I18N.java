/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Texts by key from the extension's message bundle.
 */
public final class I18N {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.solrevex.extension.sharepoint.resources.i18n.Messages");

	private I18N() {
	}

	public static ResourceBundle getGUIBundle() {
		return BUNDLE;
	}

	public static ResourceBundle getErrorBundle() {
		return BUNDLE;
	}

	/**
	 * The bundle's text for the key with the arguments filled in; the key where it has none.
	 */
	public static String getMessage(ResourceBundle bundle, String key, Object... args) {
		if (!bundle.containsKey(key)) {
			return args.length == 0 ? key : key + " " + Arrays.toString(args);
		}
		return MessageFormat.format(bundle.getString(key), args);
	}
}
