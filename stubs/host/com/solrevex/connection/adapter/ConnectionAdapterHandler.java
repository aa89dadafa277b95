/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.adapter;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

/**
 * Set-up rules of operators that use connections.
 */
public final class ConnectionAdapterHandler {

	private ConnectionAdapterHandler() {
	}

	/**
	 * The rule that reports an operator without a connection.
	 */
	public static MDTransformationRule createProcessSetupRule(Operator operator) {
		return ConnectionInformationSelector.makeConnectionCheckTransformation(operator);
	}
}
