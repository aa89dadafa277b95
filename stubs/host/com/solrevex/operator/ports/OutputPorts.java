/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports;

import com.solrevex.operator.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * The output ports of an operator, in the order they were created.
 */
public class OutputPorts {

	private final Operator owner;
	private final List<OutputPort> ports = new ArrayList<>();

	public OutputPorts(Operator owner) {
		this.owner = owner;
	}

	public OutputPort createPort(String name) {
		OutputPort port = new OutputPort(owner, name);
		ports.add(port);
		return port;
	}

	public OutputPort getPortByName(String name) {
		return ports.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	public List<OutputPort> getAllPorts() {
		return ports;
	}
}
