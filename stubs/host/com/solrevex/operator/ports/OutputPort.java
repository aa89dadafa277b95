/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * An output port; what it delivers is handed to the input port it is connected to.
 */
public class OutputPort extends Port {

	private InputPort destination;

	public OutputPort(Operator owner, String name) {
		super(owner, name);
	}

	public void connectTo(InputPort input) {
		destination = input;
		input.setOpposite(this);
	}

	public void disconnect() {
		if (destination != null) {
			destination.setOpposite(null);
			destination = null;
		}
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}

	public void deliver(IOObject object) {
		data = object;
		if (destination != null) {
			destination.receive(object);
		}
	}

	public void deliverMD(MetaData md) {
		metaData = md;
		if (destination != null) {
			destination.receiveMD(md);
		}
	}
}
