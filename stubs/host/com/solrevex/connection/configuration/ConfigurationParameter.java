/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.configuration;

/**
 * One parameter of a connection: name, value, and whether it is encrypted and enabled.
 */
public class ConfigurationParameter {

	private final String name;
	private String value;
	private final boolean encrypted;
	private final boolean enabled;

	public ConfigurationParameter(String name, String value, boolean encrypted, boolean enabled) {
		this.name = name;
		this.value = value;
		this.encrypted = encrypted;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
