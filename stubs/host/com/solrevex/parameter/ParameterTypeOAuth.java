/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

/**
 * A token parameter filled through an OAuth mechanism.
 */
public class ParameterTypeOAuth extends ParameterType {

	private final OAuthMechanism mechanism;

	public ParameterTypeOAuth(String key, String description, OAuthMechanism mechanism) {
		super(key, description);
		this.mechanism = mechanism;
	}

	public OAuthMechanism getMechanism() {
		return mechanism;
	}
}
