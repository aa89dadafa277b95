/*
 * Tests SharePointConnectionHandler in three parts: the defaults and validation of a new
 * connection, the application-flow connection test, and the delegated flow in which an expired
 * access token is refreshed with the refresh token. Connections come from StandInSupport.entry,
 * which copies the sample connection properties with the given basic values changed. Every
 * connection is therefore loaded from a file, the same way a saved entry is.
 */
package com.solrevex.extension.sharepoint.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.sharepoint.StandInSupport;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.operator.delegatedsharepoint.SharePointOauth;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.FileObject;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointConnectionHandlerTest {

	private final SharePointConnectionHandler handler = new SharePointConnectionHandler();

	private TestResult test(String entry) throws Exception {
		// Loads the entry as a cloud-sharepoint connection and runs the handler's test on it.
		return handler.test(new TestExecutionContext<>(StandInSupport.connection(entry)));
	}

	@Test
	void newConnectionHasItsDefaultsAndValidationReportsEmptyValues() {
		ConnectionInformation connection = handler.createNewConnectionInformation("sp");
		ConnectionConfiguration configuration = connection.getConfiguration();
		assertEquals("cloud-sharepoint", configuration.getType());
		assertEquals("APPLICATION_FLOW", configuration.getValue("basic.authMethod"));
		assertEquals("https://{company}.sharepoint.com", configuration.getValue("basic.url"));
		assertEquals("0", configuration.getValue("basic.expirationTime"));
		for (String key : new String[] {"basic.accessToken", "basic.refreshToken", "basic.expirationTime"}) {
			// The three token fields exist on a new connection but start disabled while the
			// application flow is selected.
			assertFalse(configuration.getParameter(key).isEnabled(), key);
		}
		assertTrue(configuration.getParameter("basic.clientSecret").isEncrypted());
		assertFalse(configuration.getParameter("basic.clientId").isEncrypted());
		// With the four required values empty, validation fails and names exactly those four keys;
		// in the application flow the token keys are not among them.
		assertEquals(ValidationResult.State.FAILURE, handler.validate(connection).getState());
		assertEquals(Set.of("basic.clientId", "basic.clientSecret", "basic.clientTenantId", "basic.siteName"),
				handler.validate(connection).getParameterErrorMessages().keySet());

		for (String key : new String[] {"clientId", "clientSecret", "clientTenantId", "siteName"}) {
			configuration.getParameter("basic." + key).setValue("value");
		}
		assertEquals(ValidationResult.State.SUCCESS, handler.validate(connection).getState());
		// After the four values are filled, switching to the delegated flow leaves the access and
		// refresh tokens as the only missing values, so the required keys depend on
		// basic.authMethod.
		configuration.getParameter("basic.authMethod").setValue("DELEGATED_FLOW");
		assertEquals(Set.of("basic.accessToken", "basic.refreshToken"),
				handler.validate(connection).getParameterErrorMessages().keySet());
	}

	@Test
	void applicationFlowTestSucceedsAndAWrongSecretFailsWithTheServiceMessage() throws Exception {
		assertEquals(TestResult.ResultType.SUCCESS, test(StandInSupport.entry()).getType());

		TestResult failure = test(StandInSupport.entry("clientSecret=wrong"));
		assertEquals(TestResult.ResultType.FAILURE, failure.getType());
		// The failure uses the fixed failure key, and its message ends with the error text
		// returned for the wrong secret.
		assertEquals("sharepoint.test_connection.failure", failure.getMessageKey());
		assertEquals("The connection to SharePoint failed: AADSTS7000215: Invalid client secret provided.", failure.getMessage());
	}

	@Test
	void delegatedFlowRefreshesAnExpiredTokenIntoTheGivenMap() throws Exception {
		// Signs in once, through the authorize URL and the code of its redirect, so that a working
		// refresh token exists for the entries below; the test expects endOAuth to return null.
		SharePointOauth oauth = new SharePointOauth("sample-client-id", "sample-client-secret", "contoso-tenant", null, 0L, null);
		assertEquals(null, oauth.endOAuth(StandInSupport.authorizationCode(oauth.startOAuth())));
		// the site name's case keeps this client apart from the others in the client cache
		String[] delegated = {"authMethod=DELEGATED_FLOW", "siteName=analytics", "accessToken=stale", "expirationTime=1"};

		// An expirationTime of 1 lies one second after the epoch, so the stored token counts as
		// expired; with an unknown refresh token the test expects a failure that quotes the
		// service's error code.
		TestResult unknown = test(StandInSupport.entry(delegated[0], delegated[1], delegated[2], delegated[3], "refreshToken=unknown"));
		assertEquals(TestResult.ResultType.FAILURE, unknown.getType());
		assertTrue(unknown.getMessage().contains("AADSTS9002313"), unknown.getMessage());

		String entry = StandInSupport.entry(delegated[0], delegated[1], delegated[2], delegated[3], "refreshToken=" + oauth.getRefreshToken());
		ConnectionConfiguration configuration = StandInSupport.connection(entry).getConfiguration();
		Map<String, String> details = new HashMap<>();
		// Copies every configuration value into a plain map, which getClient reads and into which
		// the refreshed token and expiry are written back.
		configuration.getAllParameterKeys().forEach(key -> details.put(key, configuration.getValue(key)));
		// Taken before the call, so the new expiry must fall between this now plus 3600 and the
		// later now plus 3600, which allows for the seconds the refresh takes.
		long now = Instant.now().getEpochSecond();
		SharePointAppClient.getClient(details).testConnection();
		assertNotEquals("stale", details.get("basic.accessToken"));
		long expiry = Long.parseLong(details.get("basic.expirationTime"));
		assertTrue(expiry >= now + 3600 && expiry <= Instant.now().getEpochSecond() + 3600, String.valueOf(expiry));

		// Runs the handler test on the same entry, whose file still holds the stale token, because
		// only the map above was updated.
		assertEquals(TestResult.ResultType.SUCCESS, test(entry).getType());
		// A reader using the same delegated entry shows that the refreshed sign-in can download a
		// file.
		Operator reader = StandInSupport.operator("read_sharepoint", entry, "file=/Documents/welcome.txt");
		StandInSupport.run(reader);
		assertEquals("Welcome to the Analytics site.\n",
				StandInSupport.text(reader.getOutputPorts().getPortByName("file").getDataOrNull(FileObject.class)));
	}
}
