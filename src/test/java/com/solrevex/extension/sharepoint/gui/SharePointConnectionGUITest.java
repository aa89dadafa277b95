/*
 * Tests the dialog that the registered GUI provider opens for cloud-sharepoint connections,
 * finding its Swing components by walking the component tree. The editable dialog offers the two
 * flows in a combo box and enables the token fields only for the delegated flow. Its first button
 * signs in, with the code prompt answered through StandInSupport, and save writes the tokens into
 * the entry file. The read-only dialog has no buttons, a disabled flow box and one more text
 * field.
 */
package com.solrevex.extension.sharepoint.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.extension.sharepoint.PluginInitSharePoint;
import com.solrevex.extension.sharepoint.StandInSupport;
import com.solrevex.extension.sharepoint.connection.SharePointConnectionHandler;
import com.solrevex.gui.properties.celleditors.value.OAuthValueCellEditor;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Component;
import java.awt.Container;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointConnectionGUITest {

	/**
	 * Collects the component and all of its descendants of the given type, depth first, each
	 * parent before its children.
	 */
	private static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * The buttons of the dialog but the combo box's arrow.
	 */
	private static List<JButton> buttons(AbstractConnectionGUI gui) {
		List<JButton> buttons = find(gui.getComponent(), JButton.class);
		// The combo box's arrow is itself a JButton inside the combo, so dropping it keeps index 0
		// as the dialog's own first button.
		buttons.removeIf(button -> SwingUtilities.getAncestorOfClass(JComboBox.class, button) != null);
		return buttons;
	}

	private static AbstractConnectionGUI edit(ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		// Registering the provider before the lookup lets each test open the dialog without the
		// host's start-up.
		PluginInitSharePoint.initGui(null);
		return ConnectionGUIRegistry.INSTANCE.getGUIProvider("cloud-sharepoint").edit(null, connection, location, editable);
	}

	@Test
	void dialogSwitchesTheFlowAndSignsInIntoTheSavedEntry() throws Exception {
		Path entry = Files.createTempFile("connection", ".properties");
		ConnectionInformation connection = new SharePointConnectionHandler().createNewConnectionInformation("sp");
		// an emptied expiration time still opens the dialog
		connection.getConfiguration().getParameter("basic.expirationTime").setValue("");
		AbstractConnectionGUI gui = edit(connection, new RepositoryLocation(entry.toString()), true);
		ConnectionModel model = ((DefaultConnectionGUI) gui).getConnectionModel();
		JComboBox<?> authMethod = find(gui.getComponent(), JComboBox.class).get(0);
		// The items are the shown labels, while the model stores the flow name, as the
		// DELEGATED_FLOW check below shows.
		assertEquals("Application (client secret)", authMethod.getItemAt(0));
		assertEquals("Delegated (signed-in user)", authMethod.getItemAt(1));
		// Seven text fields in the editable dialog, against eight in the read-only one checked in
		// the second test.
		assertEquals(7, find(gui.getComponent(), ConnectionParameterTextField.class).size());

		authMethod.setSelectedIndex(1);
		assertEquals("DELEGATED_FLOW", model.getParameter("basic", "authMethod").getValue());
		for (String key : new String[] {"accessToken", "refreshToken", "expirationTime"}) {
			assertTrue(model.getParameter("basic", key).isEnabled(), key);
		}
		authMethod.setSelectedIndex(0);
		for (String key : new String[] {"accessToken", "refreshToken", "expirationTime"}) {
			assertFalse(model.getParameter("basic", key).isEnabled(), key);
		}

		authMethod.setSelectedIndex(1);
		model.getParameter("basic", "clientId").setValue("sample-client-id");
		model.getParameter("basic", "clientSecret").setValue("sample-client-secret");
		model.getParameter("basic", "clientTenantId").setValue("contoso-tenant");
		// The prompt opens the sign-in URL through StandInSupport and returns the redirect's code,
		// so the sign-in button completes without a browser.
		OAuthValueCellEditor.setCodePrompt(url -> {
			try {
				return StandInSupport.authorizationCode(url);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		long now = Instant.now().getEpochSecond();
		// The first button starts the sign-in; afterwards the access token is filled and the
		// expiry lies at least 3600 seconds after now.
		buttons(gui).get(0).doClick();
		String token = model.getParameter("basic", "accessToken").getValue();
		assertFalse(token.isEmpty());
		assertTrue(Long.parseLong(model.getParameter("basic", "expirationTime").getValue()) >= now + 3600);

		// save writes to the RepositoryLocation passed to edit, the temporary entry file that is
		// read back below.
		gui.save();
		Properties saved = new Properties();
		try (Reader reader = Files.newBufferedReader(entry)) {
			saved.load(reader);
		}
		assertEquals(token, saved.getProperty("basic.accessToken"));
		assertEquals(model.getParameter("basic", "refreshToken").getValue(), saved.getProperty("basic.refreshToken"));
		assertEquals("DELEGATED_FLOW", saved.getProperty("basic.authMethod"));
	}

	@Test
	void readOnlyDialogHasAPlainTokenFieldAndNoSignIn() {
		AbstractConnectionGUI gui = edit(new SharePointConnectionHandler().createNewConnectionInformation("sp"), null, false);
		// Without a location and not editable, the dialog has no buttons at all and a disabled
		// flow box, and it shows one more text field than the editable dialog.
		assertTrue(buttons(gui).isEmpty());
		assertEquals(8, find(gui.getComponent(), ConnectionParameterTextField.class).size());
		assertFalse(find(gui.getComponent(), JComboBox.class).get(0).isEnabled());
	}
}
