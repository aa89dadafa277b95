/*
 * Plugs the SharePoint connection type into the host's connection framework: it defines a new
 * connection's default parameters, validates a configuration, and tests it by building a client.
 * validate always checks the common settings and checks the two tokens only when the auth method
 * is DELEGATED_FLOW, treating a blank or missing method as APPLICATION_FLOW. test copies every
 * configured value into a mutable map and passes it to SharePointAppClient.getClient, which may
 * refresh tokens in that map. It then turns the outcome into a TestResult.
 */
package com.solrevex.extension.sharepoint.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.APPLICATION_FLOW;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.DELEGATED_FLOW;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_ACCESS_TOKEN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_AUTH;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_CLIENT_ID;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_CLIENT_SECRET;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_EXPIRATION_TIME;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_REFRESH_TOKEN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_SITE_NAME;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_TENANT_ID;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_URL;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.SETUP_GROUP;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.URL_VALUE;

public class SharePointConnectionHandler implements ConnectionHandler {

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {

		// New connections default to APPLICATION_FLOW and URL_VALUE as the site URL. The access
		// token, refresh token and expiry fields are built disabled, and the expiry starts at "0",
		// which SharePointAppClient treats as already expired.
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());
		confBuilder.withKeys(SETUP_GROUP, Arrays.asList(
				ParameterUtility.getCPBuilder(KEY_AUTH, false).withValue(APPLICATION_FLOW).build(),
				ParameterUtility.getCPBuilder(KEY_CLIENT_ID, false).build(),
				ParameterUtility.getCPBuilder(KEY_CLIENT_SECRET, true).build(),
				ParameterUtility.getCPBuilder(KEY_TENANT_ID, false).build(),
				ParameterUtility.getCPBuilder(KEY_SITE_NAME, false).build(),
				ParameterUtility.getCPBuilder(KEY_URL, false).withValue(URL_VALUE).build(),
						ParameterUtility.getCPBuilder(KEY_ACCESS_TOKEN, true).disable().build(),
						ParameterUtility.getCPBuilder(KEY_REFRESH_TOKEN, true).disable().build(),
						ParameterUtility.getCPBuilder(KEY_EXPIRATION_TIME, false).disable().withValue("0").build()));
		ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());

		return infBuilder.build();
	}

	@Override
	public void initialize() { }

	@Override
	public boolean isInitialized() {
		// initialize has nothing to set up, so the handler always reports itself ready.
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ValidationResult validate(final ConnectionInformation connectionInformation) {
		if (connectionInformation == null) {
			return ValidationResult.nullable();
		}
		final ConnectionConfiguration configuration = connectionInformation.getConfiguration();
		if (configuration == null) {
			return ValidationResult.nullable();
		}

		// A LinkedHashMap keeps the errors in the order the checks run.
		Map<String, String> errors = new LinkedHashMap<>();
		BiConsumer<String, String> errorCollector = errors::put;

		ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_AUTH, configuration, errorCollector);
		ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_URL, configuration, errorCollector);
		ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_CLIENT_ID, configuration, errorCollector);
		ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_CLIENT_SECRET, configuration, errorCollector);
		ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_TENANT_ID, configuration, errorCollector);
		// Read only to choose the extra checks; a blank auth value yields APPLICATION_FLOW here,
		// so it skips the token checks even though KEY_AUTH itself is validated above.
		String authMethod = getParameter(SETUP_GROUP, KEY_AUTH, configuration);

		ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_SITE_NAME, configuration, errorCollector);

		// A case-sensitive match with DELEGATED_FLOW is required; any other value skips the token
		// checks.
		if (authMethod.equals(DELEGATED_FLOW)) {
			ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_ACCESS_TOKEN, configuration, errorCollector);
			ParameterUtility.validateParameterValue(SETUP_GROUP, KEY_REFRESH_TOKEN, configuration, errorCollector);
		}

		return errors.isEmpty()
				? ValidationResult.success("validation.success")
				: ValidationResult.failure("validation.failed", errors);
	}

	/**
	 * Falls back to APPLICATION_FLOW for a null configuration, a missing parameter, or a null or
	 * whitespace-only value. A non-blank value is returned untrimmed.
	 */
	private String getParameter(String groupKey, String parameterKey, ConnectionConfiguration configuration) {
		if (configuration == null) {
			return APPLICATION_FLOW;
		}
		String fullKey = groupKey + "." + parameterKey;
		ConfigurationParameter parameter = configuration.getParameter(fullKey);

		if(parameter != null) {
			var value = parameter.getValue();
			if (value != null && !value.trim().isEmpty()) {
				return value;
			} else {
				return APPLICATION_FLOW;
			}
		} else {
			return APPLICATION_FLOW;
		}
	}

	public TestResult test(TestExecutionContext<ConnectionInformation> testExecutionContext) {
		if (testExecutionContext != null && testExecutionContext.getSubject() != null) {
			ConnectionConfiguration config = testExecutionContext.getSubject().getConfiguration();
			// A fresh HashMap is needed because getClient may put a refreshed access token and
			// expiry into it, which an immutable map would reject. Those updates stay in this
			// local map and are not written back to the configuration.
			final Map<String, String> connectionDetails = new HashMap<>();
			for (final String key : config.getAllParameterKeys()) {
				connectionDetails.put(key, config.getValue(key));
			}
			try {
				final SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
				appClient.testConnection();
				return new TestResult(TestResult.ResultType.SUCCESS, "sharepoint.test_connection.success", Collections.emptyMap());
			} catch (InvalidConfigurationException e) {
				LogService.getRoot().log(Level.WARNING, "SharePoint connection test failed", e.getCause());
				// Walks down the cause chain from the wrapper and reports the deepest exception's
				// message, such as the underlying HTTP or Graph error rather than "Invalid
				// configuration".
				Throwable rootCause = e;
				do {
					rootCause = rootCause.getCause();
				} while (rootCause.getCause() != null);
				return new TestResult(TestResult.ResultType.FAILURE, "sharepoint.test_connection.failure",
						Collections.emptyMap(), rootCause.getMessage());
			} catch (Exception e) {
				// Catches what getClient can throw outside testConnection, such as
				// NumberFormatException for a non-numeric expiry or an IOException from the token
				// refresh or the constructor.
				LogService.getRoot().log(Level.WARNING, "Unexpected error while testing SharePoint connection", e);
				return new TestResult(TestResult.ResultType.FAILURE, "sharepoint.test_connection.failure_other",
						Collections.emptyMap(), e.getMessage());
			}

		} else {
			// A missing context or subject yields the framework's nullable result instead of an
			// exception.
			return TestResult.nullable();
		}
	}
}
