/*
 * Groups the fixed strings of the SharePoint connection in one non-instantiable holder: connection
 * setting keys, the names of the two authentication flows, Graph and sign-in endpoint patterns,
 * scopes, and Graph error codes. The patterns are meant for String.format, with each %s filled in
 * order.
 */
package com.solrevex.extension.sharepoint.constants;

/**
 * This class represents SharePoint based constants.
 */
public final class SharePointConstants {
	public static final String TYPE = "cloud-sharepoint";
	public static final String SETUP_GROUP = "basic";
	public static final String KEY_URL = "url";
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_CLIENT_SECRET = "clientSecret";
	public static final String KEY_TENANT_ID = "clientTenantId";
	public static final String KEY_SITE_NAME = "siteName";
	public static final String KEY_REDIRECT_URI="redirectUri";
	public static final String REDIRECT_URI="https://storageauth.example";
	public static final String URL_VALUE = "https://{company}.sharepoint.com";
	public static final String GRAPH_URL = "https://graph.microsoft.com";
	/**
	 * Takes two values in order. It is the same as URL_PATTERN except for the trailing '/'.
	 */
	public static final String GRAPH_URL_PATTERN = "/sites/%s:/sites/%s/";
	/**
	 * The single %s is the tenant, so each tenant gets its own token endpoint.
	 */
	public static final String TOKEN_ENDPOINT_PATTERN = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
	public static final String SHAREPOINT_FILE_STORAGE = "SharePoint File Storage";
	public static final String DEFAULT_SCOPE = "https://graph.microsoft.com/.default";
	/**
	 * Adds offline_access to the default Graph scope, which asks the sign-in service to also issue
	 * a refresh token.
	 */
	public static final String REFRESH_TOKEN_SCOPE = "https://graph.microsoft.com/.default offline_access";
	public static final String URL_PATTERN = "/sites/%s:/sites/%s";
	public static final String TENANT_NAME = "SampleTenant-Test";
	public static final String GET_DRIVE_ID_URL_PATTERN = "/sites/%s/drives";
	public static final String HOSTNAME = "sharepoint-tenant.example";
	public static final String ATTACHMENTS_COLUMN = "Attachments";
	/**
	 * Joins five values with '-', so "a","b","c","d","e" gives "a-b-c-d-e".
	 */
	public static final String CACHE_KEY_FORMAT = "%s-%s-%s-%s-%s";
	public static final String GRAPH_ERROR_ACCESS_DENIED = "Access denied";
	public static final String GRAPH_ERROR_ITEM_NOT_FOUND = "itemNotFound";
	public static final String GRAPH_ERROR_NAME_ALREADY_EXISTS = "nameAlreadyExists";
	public static final String KEY_AUTH = "authMethod";
	public static final String KEY_ACCESS_TOKEN = "accessToken";
	public static final String KEY_REFRESH_TOKEN = "refreshToken";
	public static final String KEY_EXPIRATION_TIME = "expirationTime";
	public static final String APPLICATION_FLOW = "APPLICATION_FLOW";
	public static final String DELEGATED_FLOW = "DELEGATED_FLOW";
	/**
	 * Takes four values in order: tenant, client id, redirect URI and scope.
	 */
	public static final String AUTHORIZE_URL_PATTERN = "https://login.microsoftonline.com/%s/oauth2/v2.0/authorize?client_id=%s&response_type=code&redirect_uri=%s&response_mode=query&scope=%s";
	/**
	 * Private so that the class is used only through its static fields.
	 */
	private SharePointConstants() {

	}
}
