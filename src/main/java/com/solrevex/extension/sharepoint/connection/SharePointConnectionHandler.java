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

/**
 * Defines the "cloud-sharepoint" connection type and its parameters, validation and connection
 * test.
 */
public class SharePointConnectionHandler implements ConnectionHandler {

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {

		ConnectionConfigurationBuilder confBuilder;
		confBuilder = new  ConnectionConfigurationBuilder(name, getType());
		// Every parameter goes in the "basic" group. SharePointAppClient reads these names with a
		// "basic." prefix, so renaming one here breaks those lookups.
		confBuilder.withKeys("basic", Arrays.asList(
				ParameterUtility.getCPBuilder("authMethod", false).withValue("APPLICATION_FLOW").build(),
				ParameterUtility.getCPBuilder("clientId", false).build(),
				ParameterUtility.getCPBuilder("clientSecret", true).build(),
				ParameterUtility.getCPBuilder("clientTenantId", false).build(),
				ParameterUtility.getCPBuilder("siteName", false).build(),
				ParameterUtility.getCPBuilder("url", false).withValue("https://{company}.sharepoint.com").build(),
						ParameterUtility.getCPBuilder("accessToken", true).disable().build(),
						ParameterUtility.getCPBuilder("refreshToken", true).disable().build(),
						ParameterUtility.getCPBuilder("expirationTime", false).disable().withValue("0").build()));
		ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());

		return infBuilder.build();
	}

	@Override
	public void initialize() { }

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public String getType() {
		return "cloud-sharepoint";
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

		Map<String, String> errors = new LinkedHashMap<>();
		BiConsumer<String, String> errorCollector = errors::put;

		ParameterUtility.validateParameterValue("basic", "authMethod", configuration, errorCollector);
		ParameterUtility.validateParameterValue("basic", "url", configuration, errorCollector);
		ParameterUtility.validateParameterValue("basic", "clientId", configuration, errorCollector);
		ParameterUtility.validateParameterValue("basic", "clientSecret", configuration, errorCollector);
		ParameterUtility.validateParameterValue("basic", "clientTenantId", configuration, errorCollector);
		// getParameter falls back to APPLICATION_FLOW when the value is missing or blank, so only
		// an explicit DELEGATED_FLOW adds the token checks below.
		String authMethod = getParameter("basic", "authMethod", configuration);

		ParameterUtility.validateParameterValue("basic", "siteName", configuration, errorCollector);
		ParameterUtility.validateParameterValue("basic", "url", configuration, errorCollector);

		// Only the delegated flow needs stored access and refresh tokens. The application flow
		// gets tokens from the client credentials.
		if (authMethod.equals("DELEGATED_FLOW")) {
			ParameterUtility.validateParameterValue("basic", "accessToken", configuration, errorCollector);
			ParameterUtility.validateParameterValue("basic", "refreshToken", configuration, errorCollector);
		}

		return errors.isEmpty()
				? ValidationResult.success("validation.success")
				: ValidationResult.failure("validation.failed", errors);
	}

	private String getParameter(String groupKey, String parameterKey, ConnectionConfiguration configuration) {
		if (configuration == null) {
			return "APPLICATION_FLOW";
		}
		String fullKey = groupKey + "." + parameterKey;
		ConfigurationParameter parameter = configuration.getParameter(fullKey);

		if(parameter != null) {
			var value = parameter.getValue();
			if (value != null && !value.trim().isEmpty()) {
				return value;
			} else {
				return "APPLICATION_FLOW";
			}
		} else {
			return "APPLICATION_FLOW";
		}
	}

	public TestResult test(TestExecutionContext<ConnectionInformation> testExecutionContext) {
		if (testExecutionContext != null && testExecutionContext.getSubject() != null) {
			ConnectionConfiguration config = testExecutionContext.getSubject().getConfiguration();
			final Map<String, String> connectionDetails = new HashMap<>();
			// The keys come through with their group prefix, for example "basic.clientId", which
			// is what SharePointAppClient looks up.
			for (final String key : config.getAllParameterKeys()) {
				connectionDetails.put(key, config.getValue(key));
			}
			try {
				// Delegated tokens may be refreshed into connectionDetails here, but this copy is
				// discarded, so the refreshed values never reach the saved configuration.
				final SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
				appClient.testConnection();
				return new TestResult(TestResult.ResultType.SUCCESS, "sharepoint.test_connection.success", Collections.emptyMap());
			} catch (InvalidConfigurationException e) {
				// InvalidConfigurationException from testConnection always wraps a cause, so the
				// loop starts from a non-null cause.
				LogService.getRoot().log(Level.WARNING, "SharePoint connection test failed", e.getCause());
				Throwable rootCause = e;
				// Walks to the innermost cause so the result shows the underlying service or
				// network message instead of the generic wrapper text.
				do {
					rootCause = rootCause.getCause();
				} while (rootCause.getCause() != null);
				return new TestResult(TestResult.ResultType.FAILURE, "sharepoint.test_connection.failure",
						Collections.emptyMap(), rootCause.getMessage());
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Unexpected error while testing SharePoint connection", e);
				return new TestResult(TestResult.ResultType.FAILURE, "sharepoint.test_connection.failure_other",
						Collections.emptyMap(), e.getMessage());
			}

		} else {
			return TestResult.nullable();
		}
	}
}
