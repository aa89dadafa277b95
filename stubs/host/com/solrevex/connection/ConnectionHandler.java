/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

/**
 * Defines a type of connection: its parameters, validation and test.
 */
public interface ConnectionHandler {

	ConnectionInformation createNewConnectionInformation(String name);

	void initialize();

	boolean isInitialized();

	String getType();

	ValidationResult validate(ConnectionInformation connectionInformation);

	TestResult test(TestExecutionContext<ConnectionInformation> testExecutionContext);
}
