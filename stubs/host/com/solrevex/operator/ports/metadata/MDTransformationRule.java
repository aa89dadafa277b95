/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.metadata;

/**
 * A rule run when the process set-up is checked.
 */
public interface MDTransformationRule {

	void transformMD();
}
