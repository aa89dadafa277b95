/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of an operator: its key, description, default and flags.
 */
public abstract class ParameterType {

	private final String key;
	private final String description;
	private boolean optional = true;
	private boolean expert;
	private boolean primary;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	protected ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The value used where none is set; null where there is none.
	 */
	public String getDefaultValue() {
		return null;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/**
	 * Adds a condition under which the parameter is shown.
	 */
	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}
}
