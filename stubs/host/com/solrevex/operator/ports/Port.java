/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A named port of an operator that holds the last object and meta data it saw.
 */
public abstract class Port {

	private final Operator owner;
	private final String name;
	protected IOObject data;
	protected MetaData metaData;

	protected Port(Operator owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	public Operator getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public IOObject getAnyDataOrNull() {
		return data;
	}

	public <T extends IOObject> T getDataOrNull(Class<T> type) {
		return type.isInstance(data) ? type.cast(data) : null;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public abstract boolean isConnected();
}
