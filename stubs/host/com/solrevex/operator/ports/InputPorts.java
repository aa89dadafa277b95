/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * The input ports of an operator, in the order they were created.
 */
public class InputPorts {

	private final Operator owner;
	private final List<InputPort> ports = new ArrayList<>();

	public InputPorts(Operator owner) {
		this.owner = owner;
	}

	public InputPort createPort(String name) {
		InputPort port = new InputPort(owner, name);
		ports.add(port);
		return port;
	}

	/**
	 * Creates a port for objects of the given class.
	 */
	public InputPort createPort(String name, Class<? extends IOObject> type) {
		return createPort(name);
	}

	public InputPort getPortByName(String name) {
		return ports.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	public List<InputPort> getAllPorts() {
		return ports;
	}
}
