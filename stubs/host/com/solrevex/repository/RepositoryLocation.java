/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.repository;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * A stored connection entry: a properties file of "group.key=value" lines.
 */
public class RepositoryLocation {

	private final Path path;

	public RepositoryLocation(String path) {
		this.path = Paths.get(path);
	}

	/**
	 * A new connection of the type from its registered handler, with the entry's values set.
	 */
	public ConnectionInformation loadConnection(String type) throws IOException {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(type);
		if (handler == null) {
			throw new IOException("No handler for connection type " + type);
		}
		ConnectionInformation connection = handler.createNewConnectionInformation(path.getFileName().toString());
		Properties values = new Properties();
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			values.load(reader);
		}
		for (String key : values.stringPropertyNames()) {
			ConfigurationParameter parameter = connection.getConfiguration().getParameter(key);
			if (parameter != null) {
				parameter.setValue(values.getProperty(key));
			}
		}
		return connection;
	}

	/**
	 * Writes the connection's values to the entry.
	 */
	public void storeConnection(ConnectionInformation connection) throws IOException {
		Properties values = new Properties();
		for (String key : connection.getConfiguration().getAllParameterKeys()) {
			String value = connection.getConfiguration().getValue(key);
			if (value != null) {
				values.setProperty(key, value);
			}
		}
		try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			values.store(writer, null);
		}
	}
}
