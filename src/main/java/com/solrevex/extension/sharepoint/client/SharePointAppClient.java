/*
 * Builds and caches Microsoft Graph clients for a SharePoint connection and uses them to look up
 * site, drive and list IDs. getClient turns the connection map into a Base64 cache key, asks
 * checkTokenExpiry whether a new instance is needed, and stores it in the shared static cache. The
 * application flow authenticates with a client-secret credential. The other flow wraps a fixed
 * access token, so an expired token is first refreshed into the caller's map and then the client
 * is rebuilt. getDriveIDByPath and getListID page through name/id listings via fetchIdByName.
 */
package com.solrevex.extension.sharepoint.client;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.CustomRequestBuilder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.extension.sharepoint.model.TokenResponse;
import com.solrevex.extension.sharepoint.utils.SharePointAccessUtil;
import com.solrevex.tools.ShutdownHooks;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.APPLICATION_FLOW;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.CACHE_KEY_FORMAT;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.DEFAULT_SCOPE;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.GET_DRIVE_ID_URL_PATTERN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.GRAPH_URL_PATTERN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_ACCESS_TOKEN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_AUTH;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_CLIENT_ID;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_CLIENT_SECRET;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_EXPIRATION_TIME;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_REDIRECT_URI;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_REFRESH_TOKEN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_SITE_NAME;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_TENANT_ID;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_URL;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.REFRESH_TOKEN_SCOPE;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.SETUP_GROUP;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TOKEN_ENDPOINT_PATTERN;

public class SharePointAppClient {

	private final GraphServiceClient<Request> graphServiceClient;
	private final String siteUrl;
	private final String resource;
	/**
	 * Epoch second at which this instance's access token expires, read from the map at
	 * construction; checkTokenExpiry compares it with the current time to decide whether to
	 * rebuild.
	 */
	private Long expiryTime;

	/**
	 * Static and shared by every connection, so it is only read and written in the synchronized
	 * getClient.
	 */
	private static final Map<String, SharePointAppClient> clientCache = new HashMap<>();

	// ObjectMapper instance
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Reads each setting by its group-prefixed key, defaulting missing strings to empty and a
	 * missing expiry to 0. In the token-based flow it calls getSiteID at once, so a bad token or
	 * site fails construction itself.
	 */
	private SharePointAppClient(final Map<String, String> connectionDetails) throws IOException {
		final String tenantId = connectionDetails.getOrDefault(getBasicProperty(KEY_TENANT_ID), "");
		final String clientId = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_ID), "");
		final String clientSecret = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_SECRET), "");
		final String accessToken = connectionDetails.getOrDefault(getBasicProperty(KEY_ACCESS_TOKEN), "");
		siteUrl = connectionDetails.getOrDefault(getBasicProperty(KEY_URL), "");
		resource = connectionDetails.getOrDefault(getBasicProperty(KEY_SITE_NAME), "");
		// Long.valueOf throws NumberFormatException when the value is present but not numeric,
		// such as an empty string; only an absent key falls back to 0.
		expiryTime =	Long.valueOf(connectionDetails.getOrDefault(getBasicProperty(KEY_EXPIRATION_TIME), "0"));
		// Any auth value other than APPLICATION_FLOW, including an unknown one, takes the
		// token-based branch.
		if (connectionDetails.getOrDefault(getBasicProperty(KEY_AUTH), APPLICATION_FLOW).equals(APPLICATION_FLOW)) {
			graphServiceClient = createGraphServiceClient(tenantId, clientId, clientSecret);
		} else {
			graphServiceClient = createGraphServiceClientDelegatedPermissions(accessToken);
			getSiteID();
		}
	}

	/**
	 * Gives the Graph client one pre-completed future, so every request uses the same token and
	 * nothing refreshes here; renewal depends on getClient building a new instance.
	 */
	static class TokenAuthenticationProvider implements IAuthenticationProvider {
		private final CompletableFuture<String> accessTokenFuture;

		public TokenAuthenticationProvider(String accessToken) {
			this.accessTokenFuture = new CompletableFuture<>();
			accessTokenFuture.complete(accessToken);
		}

		@Override
		@NotNull
		public CompletableFuture<String> getAuthorizationTokenAsync(@NotNull URL requestUrl) {
			return accessTokenFuture;
		}
	}

	private GraphServiceClient<Request> createGraphServiceClientDelegatedPermissions(String accessToken) {
		IAuthenticationProvider auth = new TokenAuthenticationProvider(accessToken);
		return GraphServiceClient.builder().authenticationProvider(auth).buildClient();

	}

	/**
	 * Synchronized on the class so the check-then-put on the static cache is atomic. The map may
	 * receive a new access token and expiry before construction, so callers must pass a mutable
	 * map.
	 */
	public static synchronized SharePointAppClient getClient(final Map<String, String> connectionDetails) throws IOException {
		final String cacheKey = getCacheKey(connectionDetails);
		// The key combines tenant, client ID, secret, site name and auth method, so connections
		// that differ only in site URL or tokens share one cached client.
		String encodedCacheKey = new String(Base64.getEncoder().encode(cacheKey.getBytes(StandardCharsets.UTF_8)));

		if (checkTokenExpiry(connectionDetails, encodedCacheKey)) {
			final SharePointAppClient appClient = new SharePointAppClient(connectionDetails);
			clientCache.put(encodedCacheKey, appClient);
		}
		return clientCache.get(encodedCacheKey);
	}

	/**
	 * Returns true when a client must be built. Application flow does this only when nothing is
	 * cached, so a cached application client is reused indefinitely. Otherwise it returns true
	 * when nothing is cached (refreshing first if the map's expiry has passed) or when the cached
	 * expiry has passed (always refreshing). Example: cached expiryTime 1,000 at now 1,200
	 * refreshes and returns true, while 5,000 returns false.
	 */
	private static boolean checkTokenExpiry(Map<String, String> connectionDetails, String encodedCacheKey)
			throws IOException {

		if (connectionDetails.getOrDefault(getBasicProperty(KEY_AUTH), APPLICATION_FLOW).equals(APPLICATION_FLOW)) {
			if (!clientCache.containsKey(encodedCacheKey)) {
				return true;  // Create an instance in the application flow
			}
		} else {
			if (!clientCache.containsKey(encodedCacheKey)) {
				Long tokenExpirationTime =
						Long.parseLong(connectionDetails.getOrDefault(getBasicProperty(KEY_EXPIRATION_TIME), "0"));

				// The default expiry of 0 always counts as expired, so a new delegated connection
				// refreshes before its first client is built.
				if (tokenExpirationTime <= Instant.now().getEpochSecond()) {
					refreshAccessToken(connectionDetails);  // Refresh token if expired
				}

				return true; // No cached instance to reuse
			}

			// If instance exists in cache, check token expiry
			Long tokenExpirationTime = clientCache.get(encodedCacheKey).expiryTime;

			if (tokenExpirationTime <= Instant.now().getEpochSecond()) {
				refreshAccessToken(connectionDetails);  // Refresh token if expired
				return true; // Return true after refreshing the token
			}
		}

		return false;  // If token is still valid and instance exists, return false (reuse existing client)
	}

	/**
	 * Exchanges the stored refresh token at the tenant's token endpoint. It writes the new access
	 * token and absolute expiry back into the same map, where the constructor then reads them. The
	 * refresh token entry is left as it was.
	 */
	private static void refreshAccessToken(Map<String, String> connectionDetails) throws IOException {
		final String tenantId = connectionDetails.getOrDefault(getBasicProperty(KEY_TENANT_ID), "");
		final String clientId = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_ID), "");
		final String clientSecret = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_SECRET), "");
		final String refreshToken = connectionDetails.getOrDefault(getBasicProperty(KEY_REFRESH_TOKEN), "");
		final String redirectUri = connectionDetails.getOrDefault(getBasicProperty(KEY_REDIRECT_URI), "");

		URL tokenEndpointUrl = new URL(String.format(TOKEN_ENDPOINT_PATTERN, tenantId));
		String response = SharePointAccessUtil.httpRequest(tokenEndpointUrl, "POST", null,
				Map.of("client_id", clientId,
						"grant_type", "refresh_token",
						"client_secret", clientSecret,
						"scope", REFRESH_TOKEN_SCOPE,
						"refresh_token", refreshToken,
						"redirect_uri", redirectUri));

		TokenResponse tokenResponse = mapper.readValue(response, TokenResponse.class);
		connectionDetails.put(getBasicProperty(KEY_ACCESS_TOKEN), tokenResponse.getAccessToken());
		// Turns the relative lifetime into an epoch second: at now 1,000,000 with getExpiresIn
		// 3,600 it stores "1003600".
		connectionDetails.put(getBasicProperty(KEY_EXPIRATION_TIME), String.valueOf(Instant.now().getEpochSecond() + tokenResponse.getExpiresIn()));
	}

	private static String getCacheKey(final Map<String, String> connectionDetails) {
		final String tenantId = connectionDetails.getOrDefault(getBasicProperty(KEY_TENANT_ID), "");
		final String clientId = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_ID), "");
		final String clientSecret = connectionDetails.getOrDefault(getBasicProperty(KEY_CLIENT_SECRET), "");
		final String resource = connectionDetails.getOrDefault(getBasicProperty(KEY_SITE_NAME), "");
		final String authMethod = connectionDetails.getOrDefault(getBasicProperty(KEY_AUTH), APPLICATION_FLOW);

		return String.format(CACHE_KEY_FORMAT, tenantId, clientId, clientSecret, resource, authMethod);
	}

	/**
	 * Wraps IOException (including a malformed site URL) and Graph ClientException into
	 * InvalidConfigurationException with the original as its cause; the connection handler walks
	 * that cause chain.
	 */
	public void testConnection() throws InvalidConfigurationException {
		try {
			getSiteID();
		} catch (IOException | ClientException e) {
			throw new InvalidConfigurationException("Invalid configuration", e);
		}
	}

	/**
	 * Each call makes its own cached thread pool for the credential and registers shutdownNow as a
	 * shutdown hook, so the pool's threads stop when the process exits.
	 */
	private GraphServiceClient<Request> createGraphServiceClient(final String tenantId, final String clientId,
																 final String clientSecret) {
		final ExecutorService authPool = Executors.newCachedThreadPool();
		ShutdownHooks.addShutdownHook(authPool::shutdownNow);
		final List<String> scopes = List.of(DEFAULT_SCOPE);

		final ClientSecretCredential credential = new ClientSecretCredentialBuilder()
				.clientId(clientId)
				.tenantId(tenantId)
				.clientSecret(clientSecret)
				.executorService(authPool)
				.build();

		final TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(scopes, credential);
		return GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
	}

	public String getSiteID() throws IOException {
		final String pathToResourceSite = String.format(GRAPH_URL_PATTERN, new URL(siteUrl).getHost(), resource);

		final JsonElement mainSite = graphServiceClient
				.customRequest(pathToResourceSite)
				.buildRequest()
				.get();

		return mainSite.getAsJsonObject().get("id").getAsString();
	}

	/**
	 * Only the first segment after leading slashes names the drive: "//Shared Documents/a/b.txt"
	 * becomes "Shared Documents/a/b.txt" and looks up the drive "Shared Documents". The result is
	 * null if no drive has that name.
	 */
	public String getDriveIDByPath(final String filePath, final String siteID) {
		String trimmedPath = filePath.replaceFirst("^/*", "");
		final String[] splitValue = trimmedPath.split("/");
		final String driveName = splitValue[0];
		return fetchIdByName(siteID, driveName, GET_DRIVE_ID_URL_PATTERN);
	}

	public String getListID(final String siteID, final String listName) {
		return fetchIdByName(siteID, listName, "/sites/%s/lists");
	}

	/**
	 * $select trims each entry to name and id, the only fields fetchIdByName reads.
	 */
	private JsonElement getResourceIds(final String siteID, final String urlPattern) {
		final Option option = new QueryOption("$select", "name,id");
		final String pathToRequest = String.format(urlPattern, siteID);
		return graphServiceClient
				.customRequest(pathToRequest)
				.buildRequest(option)
				.get();
	}

	/**
	 * Scans each page's value array for an entry whose name equals key exactly and
	 * case-sensitively, comparing the name's JSON text with the key in quotes, so "Documents"
	 * matches the key Documents. The id is returned with its quotes stripped; null means no page
	 * matched.
	 */
	private String fetchIdByName(final String siteID, final String key, final String urlPattern) {
		JsonElement jsonElement = getResourceIds(siteID, urlPattern);
		while (jsonElement != null) {
			final JsonArray jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("value");
			for (int i = 0; i < jsonArray.size(); i++) {
				final JsonObject object = jsonArray.get(i).getAsJsonObject();
				if (object.get("name").toString().equals("\"" + key + "\"")) {
					return String.valueOf(object.get("id")).replace("\"", "");
				}
			}
			// Follows the next-page link, so entries past the first page are found too.
			final JsonElement nextLink = jsonElement.getAsJsonObject().get("@odata.nextLink");
			jsonElement = nextLink == null ? null : new CustomRequestBuilder<>(nextLink.getAsString(), graphServiceClient,
					null, JsonElement.class).buildRequest().get();
		}
		return null;
	}

	/**
	 * Full configuration key: the setup group, a dot, then the key, the same form the handler
	 * copies from its configuration.
	 */
	public static String getBasicProperty(String key) {
		return SETUP_GROUP + "." + key;
	}

	public GraphServiceClient<Request> getGraphClient() {
		return graphServiceClient;
	}

	/**
	 * Authorization-code exchange against the same endpoint and scope as refreshAccessToken; it
	 * returns the parsed tokens without storing them or touching the cache.
	 */
	public static TokenResponse getAccessToken(String tenantId,
											   String clientId,
											   String clientSecret,
											   String redirectUri,
											   String authCode) throws IOException {

		URL tokenEndpointUrl = new URL(String.format(TOKEN_ENDPOINT_PATTERN, tenantId));
		String response = SharePointAccessUtil.httpRequest(tokenEndpointUrl, "POST", null, Map.of("client_id", clientId,
				"grant_type", "authorization_code",
				"client_secret", clientSecret,
				"scope", REFRESH_TOKEN_SCOPE,
				"code", authCode,
				"redirect_uri", redirectUri));

		return mapper.readValue(response, TokenResponse.class);
	}
}
