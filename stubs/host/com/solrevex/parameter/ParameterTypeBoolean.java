/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

/**
 * A boolean parameter with a default.
 */
public class ParameterTypeBoolean extends ParameterType {

	private final boolean defaultValue;

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	@Override
	public String getDefaultValue() {
		return String.valueOf(defaultValue);
	}
}
