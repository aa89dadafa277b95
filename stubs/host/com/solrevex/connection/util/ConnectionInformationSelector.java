/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives an operator its connection: from the connection input port, else from the stored entry
 * that the connection parameter names.
 */
public class ConnectionInformationSelector {

	public static final String PARAMETER_CONNECTION = "connection";

	private final Operator operator;
	private final String type;
	private final InputPort input;
	private final OutputPort output;

	public ConnectionInformationSelector(Operator operator, String type) {
		this.operator = operator;
		this.type = type;
		input = operator.getInputPorts().createPort("connection");
		output = operator.getOutputPorts().createPort("connection");
	}

	public static List<ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString(PARAMETER_CONNECTION, "The connection entry of type " + selector.type, true));
		return types;
	}

	/**
	 * The rule that reports an operator that gets its connection neither from its port nor from its
	 * parameter.
	 */
	public static MDTransformationRule makeConnectionCheckTransformation(Operator operator) {
		return () -> {
			ConnectionInformationSelector selector = ((ConnectionSelectionProvider) operator).getConnectionSelector();
			if (!selector.input.isConnected() && !operator.isParameterSet(PARAMETER_CONNECTION)) {
				selector.input.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, selector.input,
						List.of(), "connection.missing", selector.type));
			}
		};
	}

	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformation fromPort = input.getDataOrNull(ConnectionInformation.class);
		if (input.isConnected() && fromPort != null) {
			return fromPort;
		}
		String entry = operator.getParameterAsString(PARAMETER_CONNECTION);
		if (entry == null) {
			throw new UserError(operator, "connection.missing", type);
		}
		try {
			return new RepositoryLocation(entry).loadConnection(type);
		} catch (IOException e) {
			throw new UserError(operator, e, "connection.unreadable", entry, e.getMessage());
		}
	}

	public Operator getOperator() {
		return operator;
	}

	public InputPort getInput() {
		return input;
	}

	public OutputPort getOutput() {
		return output;
	}
}
