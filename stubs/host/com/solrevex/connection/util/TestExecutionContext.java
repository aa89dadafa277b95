/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

/**
 * What a connection test runs on.
 */
public class TestExecutionContext<T> {

	private final T subject;

	public TestExecutionContext(T subject) {
		this.subject = subject;
	}

	public T getSubject() {
		return subject;
	}
}
