/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

import java.util.Collections;
import java.util.Map;

/**
 * The outcome of validating a connection, with a message key for each faulty parameter.
 */
public final class ValidationResult {

	/**
	 * Whether the connection is valid.
	 */
	public enum State {
		NONE, SUCCESS, FAILURE
	}

	private final State state;
	private final String messageKey;
	private final Map<String, String> parameterErrors;

	private ValidationResult(State state, String messageKey, Map<String, String> parameterErrors) {
		this.state = state;
		this.messageKey = messageKey;
		this.parameterErrors = parameterErrors;
	}

	public static ValidationResult nullable() {
		return new ValidationResult(State.NONE, null, Collections.emptyMap());
	}

	public static ValidationResult success(String messageKey) {
		return new ValidationResult(State.SUCCESS, messageKey, Collections.emptyMap());
	}

	public static ValidationResult failure(String messageKey, Map<String, String> parameterErrors) {
		return new ValidationResult(State.FAILURE, messageKey, parameterErrors);
	}

	public State getState() {
		return state;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Map<String, String> getParameterErrorMessages() {
		return parameterErrors;
	}
}
