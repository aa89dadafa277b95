/*
 * Builds and sends one HTTP request with HttpURLConnection, writing an optional form as a UTF-8
 * url-encoded body. It returns the answer as a string, or for a status of 400 or above throws an
 * IOException carrying the error body. The class holds no state, and each call opens and
 * disconnects its own connection.
 */
package com.solrevex.extension.sharepoint.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Sends form requests to the sign-in endpoints.
 */
public final class SharePointAccessUtil {

	private SharePointAccessUtil() {
	}

	/**
	 * Sends the form url-encoded with the given method and headers and returns the answer's body.
	 * On an HTTP error status the IOException's message is the error body.
	 */
	public static String httpRequest(URL url, String method, Map<String, String> headers, Map<String, String> form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);
			if (headers != null) {
				headers.forEach(connection::setRequestProperty);
			}
			if (form != null) {
				// Each key and value is encoded on its own, so an '=' or '&' inside a value cannot
				// split the pairs; a value "a b" is sent as "a+b".
				byte[] body = form.entrySet().stream()
						.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
						.collect(Collectors.joining("&")).getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				// This is set after the caller's headers, so it replaces any Content-Type among
				// them whenever a form is sent.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			// For a status of 400 or above the body comes from getErrorStream, which may be null
			// when no body was sent; getInputStream would throw instead.
			InputStream stream = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
			String response = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				// An empty error body falls back to the status, so a bare 401 gives the message
				// "HTTP 401".
				throw new IOException(response.isEmpty() ? "HTTP " + status : response);
			}
			return response;
		} finally {
			// This runs both after a returned answer and after any thrown exception.
			connection.disconnect();
		}
	}
}
