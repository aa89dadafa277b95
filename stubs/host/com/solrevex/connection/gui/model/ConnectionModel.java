/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui.model;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a connection as the dialog edits them.
 */
public class ConnectionModel {

	private final List<ConnectionParameterModel> parameters = new ArrayList<>();

	public ConnectionModel(ConnectionInformation connection, boolean editable) {
		connection.getConfiguration().getGroups().forEach((group, list) -> {
			for (ConfigurationParameter p : list) {
				parameters.add(new ConnectionParameterModel(group, p.getName(), p.getValue(), editable, p.isEnabled()));
			}
		});
	}

	public List<ConnectionParameterModel> getParameters() {
		return parameters;
	}

	public ConnectionParameterModel getParameter(String group, String name) {
		return parameters.stream().filter(p -> p.getGroup().equals(group) && p.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * Writes the edited values to the connection.
	 */
	public void applyTo(ConnectionInformation connection) {
		for (ConnectionParameterModel p : parameters) {
			connection.getConfiguration().getParameter(p.getGroup() + "." + p.getName()).setValue(p.getValue());
		}
	}
}
