/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

import com.solrevex.tools.I18N;

import java.util.Collections;
import java.util.Map;

/**
 * The outcome of testing a connection.
 */
public class TestResult {

	/**
	 * Whether the test passed.
	 */
	public enum ResultType {
		SUCCESS, FAILURE, NONE
	}

	private final ResultType type;
	private final String messageKey;
	private final Map<String, String> parameterErrors;
	private final String[] arguments;

	public TestResult(ResultType type, String messageKey, Map<String, String> parameterErrors, String... arguments) {
		this.type = type;
		this.messageKey = messageKey;
		this.parameterErrors = parameterErrors;
		this.arguments = arguments;
	}

	public static TestResult nullable() {
		return new TestResult(ResultType.NONE, "test.none", Collections.emptyMap());
	}

	public ResultType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Map<String, String> getParameterErrorMessages() {
		return parameterErrors;
	}

	/**
	 * The bundle's text for the key with the arguments.
	 */
	public String getMessage() {
		return I18N.getMessage(I18N.getGUIBundle(), messageKey, (Object[]) arguments);
	}
}
