/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Disconnects an output port from an input port.
 */
public class DisconnectQuickFix implements QuickFix {

	private final OutputPort output;

	public DisconnectQuickFix(OutputPort output, InputPort input) {
		this.output = output;
	}

	@Override
	public void apply() {
		output.disconnect();
	}
}
