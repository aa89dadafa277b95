/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;

import java.util.function.BiConsumer;

/**
 * Builds and validates connection parameters.
 */
public final class ParameterUtility {

	private ParameterUtility() {
	}

	/**
	 * Builds one configuration parameter.
	 */
	public static final class ConfigurationParameterBuilder {

		private final String name;
		private final boolean encrypted;
		private String value;
		private boolean enabled = true;

		private ConfigurationParameterBuilder(String name, boolean encrypted) {
			this.name = name;
			this.encrypted = encrypted;
		}

		public ConfigurationParameterBuilder withValue(String value) {
			this.value = value;
			return this;
		}

		public ConfigurationParameterBuilder disable() {
			enabled = false;
			return this;
		}

		public ConfigurationParameter build() {
			return new ConfigurationParameter(name, value, encrypted, enabled);
		}
	}

	public static ConfigurationParameterBuilder getCPBuilder(String name, boolean encrypted) {
		return new ConfigurationParameterBuilder(name, encrypted);
	}

	/**
	 * Reports "group.key" to the collector where the parameter is missing or its value empty.
	 */
	public static void validateParameterValue(String group, String key, ConnectionConfiguration configuration,
			BiConsumer<String, String> collector) {
		String value = configuration.getValue(group + "." + key);
		if (value == null || value.trim().isEmpty()) {
			collector.accept(group + "." + key, "connection.validation.required");
		}
	}
}
