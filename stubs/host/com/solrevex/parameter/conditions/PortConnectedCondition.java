/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.Port;

import java.util.function.Supplier;

/**
 * Fulfilled while the port's connection state is the expected one.
 */
public class PortConnectedCondition implements ParameterCondition {

	private final Supplier<? extends Port> port;
	private final boolean expectedConnected;

	public PortConnectedCondition(Operator operator, Supplier<? extends Port> port, boolean becomeMandatory, boolean expectedConnected) {
		this.port = port;
		this.expectedConnected = expectedConnected;
	}

	@Override
	public boolean isConditionFulfilled() {
		return port.get().isConnected() == expectedConnected;
	}
}
