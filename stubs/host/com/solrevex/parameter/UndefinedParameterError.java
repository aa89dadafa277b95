/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * A parameter that must be set is not.
 */
public class UndefinedParameterError extends UserError {

	public UndefinedParameterError(Operator operator, String parameterKey) {
		super(operator, "parameter.undefined", parameterKey);
	}
}
