/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

/**
 * An OAuth sign-in: the URL to open, and the exchange of the code it yields for a token.
 */
public interface OAuthMechanism {

	/**
	 * The URL at which the user signs in.
	 */
	String startOAuth();

	/**
	 * Exchanges the code; null on success, else an error message.
	 */
	String endOAuth(String code);

	String getToken();

	boolean isOAuth2();
}
