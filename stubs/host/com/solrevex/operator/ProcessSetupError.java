/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

/**
 * An error in the set-up of a process, found before it runs.
 */
public interface ProcessSetupError {

	/**
	 * How grave a set-up error is.
	 */
	enum Severity {
		WARNING, ERROR
	}

	Severity getSeverity();

	String getMessage();
}
