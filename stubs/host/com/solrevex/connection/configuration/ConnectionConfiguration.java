/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a connection by group, addressed as "group.key".
 */
public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups;

	ConnectionConfiguration(String name, String type, Map<String, List<ConfigurationParameter>> groups) {
		this.name = name;
		this.type = type;
		this.groups = groups;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Map<String, List<ConfigurationParameter>> getGroups() {
		return groups;
	}

	/**
	 * The parameter of the full key "group.key", or null.
	 */
	public ConfigurationParameter getParameter(String fullKey) {
		int dot = fullKey.indexOf('.');
		List<ConfigurationParameter> group = dot < 0 ? null : groups.get(fullKey.substring(0, dot));
		if (group == null) {
			return null;
		}
		String key = fullKey.substring(dot + 1);
		return group.stream().filter(p -> p.getName().equals(key)).findFirst().orElse(null);
	}

	public List<String> getAllParameterKeys() {
		List<String> keys = new ArrayList<>();
		groups.forEach((group, parameters) -> parameters.forEach(p -> keys.add(group + "." + p.getName())));
		return keys;
	}

	public String getValue(String fullKey) {
		ConfigurationParameter parameter = getParameter(fullKey);
		return parameter == null ? null : parameter.getValue();
	}
}
