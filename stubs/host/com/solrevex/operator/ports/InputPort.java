/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import java.util.ArrayList;
import java.util.List;

/**
 * An input port; it receives what the connected output port delivers.
 */
public class InputPort extends Port {

	private OutputPort opposite;
	private final List<SimplePrecondition> preconditions = new ArrayList<>();
	private final List<SimpleMetaDataError> errors = new ArrayList<>();

	public InputPort(Operator owner, String name) {
		super(owner, name);
	}

	void setOpposite(OutputPort opposite) {
		this.opposite = opposite;
	}

	public OutputPort getOpposite() {
		return opposite;
	}

	@Override
	public boolean isConnected() {
		return opposite != null;
	}

	public void receive(IOObject object) {
		data = object;
	}

	void receiveMD(MetaData md) {
		metaData = md;
	}

	/**
	 * The object that arrived; throws when nothing or an object of another class arrived.
	 */
	public <T extends IOObject> T getData(Class<T> type) throws UserError {
		T result = getDataOrNull(type);
		if (result == null) {
			throw new UserError(getOwner(), "input_missing", getName());
		}
		return result;
	}

	public void addPrecondition(SimplePrecondition precondition) {
		preconditions.add(precondition);
	}

	public void checkPreconditions() {
		preconditions.forEach(SimplePrecondition::check);
	}

	public void addError(SimpleMetaDataError error) {
		errors.add(error);
	}

	public List<SimpleMetaDataError> getErrors() {
		return errors;
	}

	public void clearErrors() {
		errors.clear();
	}
}
