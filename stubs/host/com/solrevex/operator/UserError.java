/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

import com.solrevex.tools.I18N;

/**
 * An error the user can mend; its message is the bundle's text for the key with the arguments.
 */
public class UserError extends OperatorException {

	private final String key;
	private final transient Operator operator;

	public UserError(Operator operator, String key, Object... args) {
		this(operator, null, key, args);
	}

	public UserError(Operator operator, Throwable cause, String key, Object... args) {
		super(I18N.getMessage(I18N.getErrorBundle(), key, args), cause);
		this.operator = operator;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Operator getOperator() {
		return operator;
	}
}
