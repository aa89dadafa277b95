/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

/**
 * A text parameter.
 */
public class ParameterTypeString extends ParameterType {

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}
}
