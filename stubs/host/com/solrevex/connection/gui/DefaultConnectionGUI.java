/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel with a label and an input component for each parameter of the connection. It is built
 * on first use, after the subclass constructor has run.
 */
public class DefaultConnectionGUI extends AbstractConnectionGUI {

	private final ConnectionModel model;
	private JPanel panel;

	public DefaultConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(connection, location);
		model = new ConnectionModel(connection, editable);
	}

	public ConnectionModel getConnectionModel() {
		return model;
	}

	@Override
	public JComponent getComponent() {
		if (panel == null) {
			panel = new JPanel(new GridLayout(0, 2));
			String type = getConnection().getConfiguration().getType();
			for (ConnectionParameterModel parameter : model.getParameters()) {
				JComponent input = getParameterInputComponent(type, parameter);
				if (input == null) {
					input = visibilityWrapper(new ConnectionParameterTextField(parameter), parameter);
				}
				panel.add(new JLabel(ConnectionI18N.getParameterName(type, parameter.getGroup(), parameter.getName(), parameter.getName())));
				panel.add(input);
			}
		}
		return panel;
	}

	/**
	 * The input component of a parameter; null gives a text field.
	 */
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		return null;
	}

	/**
	 * Keeps the component enabled exactly while the parameter is.
	 */
	protected JComponent visibilityWrapper(JComponent component, ConnectionParameterModel parameter) {
		setEnabled(component, parameter.isEnabled());
		parameter.enabledProperty().addListener((observable, oldValue, newValue) -> setEnabled(component, newValue));
		return component;
	}

	private static void setEnabled(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				setEnabled(child, enabled);
			}
		}
	}

	@Override
	protected void applyEdits() {
		model.applyTo(getConnection());
	}
}
