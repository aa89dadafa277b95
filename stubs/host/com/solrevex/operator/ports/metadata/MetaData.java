/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.metadata;

/**
 * What is known of an object before it exists: its class and a description.
 */
public class MetaData {

	private final Class<?> objectClass;
	private String description;

	public MetaData(Class<?> objectClass) {
		this.objectClass = objectClass;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
