/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;

import java.util.List;

/**
 * Expects meta data of a class at an input port; a mandatory port left unconnected is an error.
 */
public class SimplePrecondition {

	private final InputPort port;

	public SimplePrecondition(InputPort port, MetaData expected) {
		this.port = port;
	}

	protected boolean isMandatory() {
		return true;
	}

	public void check() {
		if (!port.isConnected() && isMandatory()) {
			port.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, port, List.of(),
					"input_missing", port.getName()));
		}
	}
}
