/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field bound to a parameter's value, both ways.
 */
public class ConnectionParameterTextField extends JTextField {

	public ConnectionParameterTextField(ConnectionParameterModel parameter) {
		super(parameter.getValue());
		setEditable(parameter.isEditable());
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!Objects.equals(getText(), newValue)) {
				setText(newValue);
			}
		});
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				parameter.setValue(getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				parameter.setValue(getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				parameter.setValue(getText());
			}
		});
	}
}
