/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.Port;

import java.util.function.Supplier;

/**
 * Shows a parameter only while a port is connected, or only while it is not.
 */
public class PortConnectedCondition implements ParameterCondition {

	public PortConnectedCondition(Operator operator, Supplier<? extends Port> port, boolean becomeMandatory, boolean expectedConnected) {
	}
}
