package com.solrevex.extension.sharepoint.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON answer of the token endpoint. Fields that are not named here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {

	@JsonProperty("access_token")
	private String accessToken;

	@JsonProperty("refresh_token")
	private String refreshToken;

	/**
	 * Lifetime of the access token in seconds from now.
	 */
	@JsonProperty("expires_in")
	private long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * A missing "expires_in" leaves 0. A value of 3600 gives an expiry of the current epoch second
	 * plus 3600.
	 */
	public long getExpiresIn() {
		return expiresIn;
	}
}
