/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the values of a connection, by "group.key".
 */
public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	private ValueProviderHandlerRegistry() {
	}

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * A new mutable map of each parameter's "group.key" to its value.
	 */
	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyEncrypted) {
		Map<String, String> values = new HashMap<>();
		connection.getConfiguration().getAllParameterKeys()
				.forEach(key -> values.put(key, connection.getConfiguration().getValue(key)));
		return values;
	}
}
