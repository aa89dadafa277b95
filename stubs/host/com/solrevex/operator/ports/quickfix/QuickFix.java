/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.quickfix;

/**
 * A change to the process that mends a set-up error.
 */
public interface QuickFix {

	void apply();
}
