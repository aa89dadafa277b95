package com.solrevex.extension.sharepoint.base;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;

/**
 * Connects a connection selector's input and output port.
 */
public final class ConnectionUtil {

	private ConnectionUtil() {
	}

	/**
	 * Adds the rule that passes the meta data of the connection input on to the connection output.
	 */
	public static void makePortTransformation(ConnectionInformationSelector selector) {
		// During setup the output's meta data then follows the input, before any connection is
		// delivered.
		selector.getOperator().getTransformer().addPassThroughRule(selector.getInput(), selector.getOutput());
	}

	/**
	 * Hands the connection on to the connection output port.
	 */
	public static void deliverConnection(ConnectionInformationSelector selector, ConnectionInformation connection) {
		// Delivers to the output only; the input port is not read here.
		selector.getOutput().deliver(connection);
	}
}
