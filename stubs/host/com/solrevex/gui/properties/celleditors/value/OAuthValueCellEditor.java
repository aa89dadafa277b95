/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.gui.properties.celleditors.value;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.parameter.ParameterTypeOAuth;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.function.UnaryOperator;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * The token field with a button that runs the OAuth sign-in: it shows the sign-in URL, asks for
 * the code and exchanges it for the token.
 */
public class OAuthValueCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static UnaryOperator<String> codePrompt = url -> JOptionPane.showInputDialog(null,
			"Open this URL, sign in and enter the code it gives:\n" + url);

	private final OAuthMechanism mechanism;
	private final JTextField tokenField = new JTextField();
	private final JPanel panel = new JPanel(new BorderLayout());

	public OAuthValueCellEditor(ParameterTypeOAuth type) {
		mechanism = type.getMechanism();
		JButton button = new JButton("Request access token");
		button.addActionListener(e -> requestToken());
		panel.add(tokenField, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
	}

	/**
	 * How the code is asked for, given the sign-in URL; a dialog unless set otherwise.
	 */
	public static void setCodePrompt(UnaryOperator<String> prompt) {
		codePrompt = prompt;
	}

	private void requestToken() {
		String error = mechanism.endOAuth(codePrompt.apply(mechanism.startOAuth()));
		if (error != null) {
			SwingTools.showSimpleErrorMessage("oauth_failed", new Exception(error));
			return;
		}
		tokenField.setText(mechanism.getToken());
		fireEditingStopped();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		tokenField.setText(value == null ? "" : value.toString());
		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		return tokenField.getText();
	}
}
