/*
 * Builds the SharePoint connection editor by preparing one input component per setup parameter in
 * the constructor and keeping them in a map that getParameterInputComponent hands back to the base
 * class. The authentication choice is shown as a combo box that translates between internal flow
 * values and localized labels through two index-aligned arrays. Listeners copy client id, tenant
 * id and client secret edits into a shared SharePointOauth helper and enable or disable the token
 * fields by flow. When the OAuth editor finishes, its access token, expiration time and refresh
 * token are written back into the parameter models.
 */
package com.solrevex.extension.sharepoint.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.extension.sharepoint.operator.delegatedsharepoint.SharePointOauth;
import com.solrevex.gui.properties.celleditors.value.OAuthValueCellEditor;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.commons.lang3.math.NumberUtils;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.APPLICATION_FLOW;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.DELEGATED_FLOW;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_ACCESS_TOKEN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_AUTH;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_CLIENT_ID;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_CLIENT_SECRET;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_EXPIRATION_TIME;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_REFRESH_TOKEN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_SITE_NAME;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_TENANT_ID;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.KEY_URL;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.SETUP_GROUP;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * Custom GUI for SharePoint connection
 */
public class SharePointConnectionGUI extends DefaultConnectionGUI {

	/**
	 * Internal option values per parameter key; the position of each value matches its label in
	 * I18N_OPTIONS, and index 0 is the default used by getComboBox, toValue and toI18n.
	 */
	private static final Map<String, String[]> OPTIONS = new HashMap<>();
	/**
	 * Localized labels built once in the static block, at the same index as the internal value in
	 * OPTIONS.
	 */
	private static final Map<String, String[]> I18N_OPTIONS = new HashMap<>();

	/**
	 * Prepared input components keyed by parameter name, filled once in the constructor.
	 */
	private final Map<String, JComponent> components = new HashMap<>();

	static {
		// Only the auth parameter has fixed choices, so the order here sets the default:
		// APPLICATION_FLOW is preselected and is the fallback for unknown values.
		OPTIONS.put(KEY_AUTH, new String[]{APPLICATION_FLOW, DELEGATED_FLOW});

		for(Map.Entry<String, String[]> entry : OPTIONS.entrySet()) {
			String[] values = entry.getValue();
			String[] i18n = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// The lookup key is the parameter key plus "." plus the value, for example
				// KEY_AUTH + "." + APPLICATION_FLOW.
				i18n[i] = ConnectionI18N.getParameterName(TYPE, SETUP_GROUP, entry.getKey() + "." + value, value);
			}
			I18N_OPTIONS.put(entry.getKey(), i18n);
		}
	}

	/**
	 * Stays null unless getParameterToken builds the OAuth editor for an editable access token, so
	 * every listener that uses it checks for null first.
	 */
	private SharePointOauth sharePointOauth = null;

	/**
	 * Creates the GUI with custom input components for the SharePoint connection parameters.
	 *
	 * @param parent
	 *            the parent window
	 * @param connection
	 *            the related connection information
	 * @param location
	 *            the repository location
	 * @param editable
	 *            {@code true} if the parameter fields should be editable; {@code false} otherwise
	 */
	protected SharePointConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
		super(parent, connection, location, editable);
		final ConnectionModel model = getConnectionModel();

		final ConnectionParameterModel authMethod = model.getParameter(SETUP_GROUP, KEY_AUTH);
		final ConnectionParameterModel clientId = model.getParameter(SETUP_GROUP, KEY_CLIENT_ID);
		final ConnectionParameterModel clientSecret = model.getParameter(SETUP_GROUP, KEY_CLIENT_SECRET);
		final ConnectionParameterModel tenantId = model.getParameter(SETUP_GROUP, KEY_TENANT_ID);
		final ConnectionParameterModel siteName = model.getParameter(SETUP_GROUP, KEY_SITE_NAME);
		final ConnectionParameterModel url = model.getParameter(SETUP_GROUP, KEY_URL);
		final ConnectionParameterModel accessToken = model.getParameter(SETUP_GROUP, KEY_ACCESS_TOKEN);
		final ConnectionParameterModel refreshToken = model.getParameter(SETUP_GROUP, KEY_REFRESH_TOKEN);
		final ConnectionParameterModel expiryTime = model.getParameter(SETUP_GROUP, KEY_EXPIRATION_TIME);

		components.put(KEY_AUTH, getComboBox(model.getParameter(SETUP_GROUP, KEY_AUTH)));

		components.put(KEY_CLIENT_ID, visibilityWrapper(new ConnectionParameterTextField(clientId), clientId));
		components.put(KEY_CLIENT_SECRET, visibilityWrapper(new ConnectionParameterTextField(clientSecret), clientSecret));
		components.put(KEY_TENANT_ID, visibilityWrapper(new ConnectionParameterTextField(tenantId), tenantId));
		components.put(KEY_SITE_NAME, visibilityWrapper(new ConnectionParameterTextField(siteName), siteName));
		components.put(KEY_URL, visibilityWrapper(new ConnectionParameterTextField(url), url));
		// The access token gets either an OAuth editor or a plain text field, depending on whether
		// the parameter is editable.
		components.put(KEY_ACCESS_TOKEN, visibilityWrapper(
				getParameterToken(accessToken, clientId, clientSecret, tenantId, expiryTime, refreshToken), accessToken));
		components.put(KEY_EXPIRATION_TIME, visibilityWrapper(new ConnectionParameterTextField(expiryTime), expiryTime));
		components.put(KEY_REFRESH_TOKEN, visibilityWrapper(new ConnectionParameterTextField(refreshToken), refreshToken));

		// Reads the current model value rather than newValue, so the OAuth helper always holds the
		// credential now shown in the form.
		clientId.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (sharePointOauth != null) {
				sharePointOauth.setClientId(clientId.getValue());
			}
		});

		tenantId.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (sharePointOauth != null) {
				sharePointOauth.setTenantId(tenantId.getValue());
			}
		});

		clientSecret.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (sharePointOauth != null) {
				sharePointOauth.setClientSecret(clientSecret.getValue());
			}
		});

		// Only the two known flows change the token fields; any other value leaves their enabled
		// state as it is, and the listener runs only on later changes, not for the initial value.
		authMethod.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (APPLICATION_FLOW.equals(newValue)) {
				accessToken.setEnabled(false);
				expiryTime.setEnabled(false);
				refreshToken.setEnabled(false);
			}
			else if (DELEGATED_FLOW.equals(newValue)) {
				accessToken.setEnabled(true);
				expiryTime.setEnabled(true);
				refreshToken.setEnabled(true);
			}
		});

	}

	/**
	 * For a read-only token this returns a plain field and never creates sharePointOauth, which
	 * keeps the credential listeners from doing anything.
	 */
	private JComponent getParameterToken(ConnectionParameterModel accessToken, ConnectionParameterModel clientId, ConnectionParameterModel clientSecret, ConnectionParameterModel tenantId, ConnectionParameterModel expiryTime, ConnectionParameterModel refreshToken) {
		if(!accessToken.isEditable()) {
			return new ConnectionParameterTextField(accessToken);
		}
		// An empty, unset or non-numeric expiration time counts as 0, which is expired.
		sharePointOauth = new SharePointOauth(clientId.getValue(), clientSecret.getValue(), tenantId.getValue(), accessToken.getValue(), NumberUtils.toLong(expiryTime.getValue()), refreshToken.getValue());
		// The empty strings fill the name and description of the OAuth parameter type that wraps
		// the helper.
		OAuthValueCellEditor oAuthEditor = new OAuthValueCellEditor(new ParameterTypeOAuth("", "", sharePointOauth)){
			@Override
			protected void fireEditingStopped() {

				// The base handling runs first; only then are the edited token and the helper's
				// expiration time and refresh token copied into the models.
				super.fireEditingStopped();
				accessToken.setValue((String) getCellEditorValue());
				// The expiration time is stored as a decimal string, which NumberUtils.toLong
				// reads back when the editor is next built.
				expiryTime.setValue(String.valueOf(sharePointOauth.getExpirationTime()));
				refreshToken.setValue(sharePointOauth.getRefreshToken());
			}
		};

		// There is no table here, so the cell editor component is requested with a null table and
		// row and column 0, starting from the stored token.
		return new InjectableComponentWrapper((JComponent) oAuthEditor.getTableCellEditorComponent(null, accessToken.getValue(), false, 0, 0), accessToken);

	}

	/**
	 * The type argument is not used; only the parameter name selects the component.
	 */
	@Override
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		// returns null for parameters without a prepared component
		return components.get(parameter.getName());
	}


	/**
	 * Create a combo box for a parameter.
	 *
	 * @param parameter the parameter to create a combo box for
	 * @return the combo box
	 */
	private JComponent getComboBox(ConnectionParameterModel parameter) {
		String name = parameter.getName();
		// Only keys present in OPTIONS have labels, so this method is used only for the auth
		// parameter.
		String[] i18n = I18N_OPTIONS.get(name);
		JComboBox<String> comboBox = new JComboBox<>(i18n);
		comboBox.setEditable(false);
		comboBox.setEnabled(parameter.isEditable());
		// Selecting the first label first means a parameter with no stored value shows the default
		// flow.
		comboBox.setSelectedItem(i18n[0]);
		if (parameter.getValue() != null) {
			// A stored value not found in OPTIONS is shown as the first label, because toI18n
			// clamps a missing index to 0.
			comboBox.setSelectedItem(toI18n(name, parameter.getValue()));
		}
		// The listener is added after the initial selection, so building the box never writes to
		// the parameter, and a null value stays null until the user picks an item.
		comboBox.addItemListener(event -> {
			// A change fires a DESELECTED event for the old item and a SELECTED event for the new
			// one; only the new item is written back.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				parameter.setValue(toValue(name, event.getItem().toString()));
			}
		});
		return new InjectableComponentWrapper(comboBox, parameter);
	}

	/**
	 * Convert the internationalized combo box value to the internal value.
	 *
	 * @param parameter the parameter to convert
	 * @param i18n      the internationalized value
	 * @return the internal parameter value
	 */
	private String toValue(String parameter, String i18n) {
		List<String> wrapper = Arrays.asList(I18N_OPTIONS.get(parameter));
		// indexOf returns -1 for an unknown label, and Math.max turns that into 0, so the first
		// internal value is returned instead of an exception.
		int index = Math.max(0, wrapper.indexOf(i18n));
		return OPTIONS.get(parameter)[index];
	}

	/**
	 * Convert the internal value to the internationalized combo box value.
	 *
	 * @param parameter the parameter to convert
	 * @param value     the internal value
	 * @return the internationalized parameter value
	 */
	private String toI18n(String parameter, String value) {
		List<String> wrapper = Arrays.asList(OPTIONS.get(parameter));
		// As in toValue, an unknown value gives index 0, for example a stored value not in OPTIONS
		// maps to the first label.
		int index = Math.max(0, wrapper.indexOf(value));
		return I18N_OPTIONS.get(parameter)[index];
	}
}
