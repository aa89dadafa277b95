/*
 * Tests the delegated sign-in of `SharePointOauth` and shows how the pieces connect. `startOAuth`
 * gives the authorize URL, a code obtained from that URL goes to `endOAuth`, and `endOAuth` fills
 * the token, the refresh token and the expiry. The filled object survives a Jackson round trip,
 * and its tokens then let a connection entry read a file. Failing codes give a message and leave
 * the token null.
 */
package com.solrevex.extension.sharepoint.operator.delegatedsharepoint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.sharepoint.StandInSupport;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.FileObject;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointOauthTest {

	/**
	 * Built with no token (null, 0L, null), so the second test can check that a failed sign-in
	 * leaves none behind.
	 */
	private final SharePointOauth oauth = new SharePointOauth("sample-client-id", "sample-client-secret", "contoso-tenant", null, 0L, null);

	@Test
	void signInFillsTheTokensWithWhichAConnectionReadsAFile() throws Exception {
		String url = oauth.startOAuth();
		assertTrue(url.startsWith("https://login.microsoftonline.com/contoso-tenant/oauth2/v2.0/authorize?client_id=sample-client-id&"), url);
		// `now` is taken before `endOAuth`, so the expiry check below proves a lifetime of at
		// least 3600 seconds.
		long now = Instant.now().getEpochSecond();
		// `endOAuth` returns null on success and a message on failure.
		assertNull(oauth.endOAuth(StandInSupport.authorizationCode(url)));
		assertNotNull(oauth.getToken());
		assertNotNull(oauth.getRefreshToken());
		assertTrue(oauth.getExpirationTime() >= now + 3600);
		ObjectMapper mapper = new ObjectMapper();
		// Serialising to JSON and reading back must keep the token, refresh token and expiry
		// unchanged.
		SharePointOauth restored = mapper.readValue(mapper.writeValueAsString(oauth), SharePointOauth.class);
		assertEquals(oauth.getToken(), restored.getToken());
		assertEquals(oauth.getExpirationTime(), restored.getExpirationTime());
		assertEquals(oauth.getRefreshToken(), restored.getRefreshToken());

		// the site name's case keeps this client apart from the others in the client cache
		String entry = StandInSupport.entry("authMethod=DELEGATED_FLOW", "siteName=ANALYTICS", "accessToken=" + oauth.getToken(),
				"refreshToken=" + oauth.getRefreshToken(), "expirationTime=" + oauth.getExpirationTime());
		Operator reader = StandInSupport.operator("read_sharepoint", entry, "file=/Documents/Reports/summary.txt");
		StandInSupport.run(reader);
		assertEquals("Revenue grew in both regions from Q1 to Q2.\n",
				StandInSupport.text(reader.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class)));
	}

	@Test
	void anEmptyOrUnknownCodeGivesAMessageAndNoToken() throws Exception {
		assertEquals("No authorization code was entered.", oauth.endOAuth(null));
		StandInSupport.standIn();
		// The message is the error_description that the sign-in server sends for a code it never
		// issued.
		assertEquals("AADSTS70000: The provided authorization code is invalid or has expired.", oauth.endOAuth("unknown"));
		assertNull(oauth.getToken());
	}
}
