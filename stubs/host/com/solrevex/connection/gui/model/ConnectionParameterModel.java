/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A connection parameter as the dialog edits it.
 */
public class ConnectionParameterModel {

	private final String group;
	private final String name;
	private final StringProperty value;
	private final boolean editable;
	private final BooleanProperty enabled;

	ConnectionParameterModel(String group, String name, String value, boolean editable, boolean enabled) {
		this.group = group;
		this.name = name;
		this.value = new SimpleStringProperty(value);
		this.editable = editable;
		this.enabled = new SimpleBooleanProperty(enabled);
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}
}
