/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

/**
 * A version of the host at which an operator's behaviour changed.
 */
public class OperatorVersion {

	private final String version;

	public OperatorVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return version;
	}
}
