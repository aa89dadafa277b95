/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection;

import com.solrevex.operator.OperatorVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection handlers, by connection type.
 */
public final class ConnectionHandlerRegistry {

	/**
	 * The host version that introduced connection entries.
	 */
	public static final OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new OperatorVersion("9.3.0");

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();
	private final Map<String, ConnectionHandler> handlers = new HashMap<>();

	private ConnectionHandlerRegistry() {
	}

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public void registerHandler(ConnectionHandler handler) {
		handler.initialize();
		handlers.put(handler.getType(), handler);
	}

	public ConnectionHandler getHandler(String type) {
		return handlers.get(type);
	}
}
