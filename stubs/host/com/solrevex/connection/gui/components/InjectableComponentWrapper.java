/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds the input component of a parameter.
 */
public class InjectableComponentWrapper extends JPanel {

	public InjectableComponentWrapper(JComponent component, ConnectionParameterModel parameter) {
		super(new BorderLayout());
		add(component, BorderLayout.CENTER);
		setName(parameter.getName());
	}
}
