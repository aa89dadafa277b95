/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

/**
 * The registered key of an operator.
 */
public class OperatorDescription {

	private final String key;

	public OperatorDescription(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
