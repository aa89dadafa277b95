/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

import com.solrevex.Process;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An operator of a process: named ports, parameters set by key, and its work.
 */
public abstract class Operator {

	private final OperatorDescription description;
	private final InputPorts inputPorts = new InputPorts(this);
	private final OutputPorts outputPorts = new OutputPorts(this);
	private final MDTransformer transformer = new MDTransformer();
	private final Map<String, String> parameters = new HashMap<>();
	private Process process;

	public Operator(OperatorDescription description) {
		this.description = description;
	}

	public String getName() {
		return description.getKey();
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	/**
	 * The parameters this operator reads; subclasses add theirs.
	 */
	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>();
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public boolean isParameterSet(String key) {
		return parameters.get(key) != null;
	}

	/**
	 * The value set for the key, else the parameter's default. An unset parameter that is neither
	 * optional nor has a default throws.
	 */
	public String getParameterAsString(String key) throws UndefinedParameterError {
		String value = parameters.get(key);
		ParameterType type = getParameterTypes().stream().filter(t -> t.getKey().equals(key)).findFirst().orElse(null);
		if (value == null && type != null) {
			value = type.getDefaultValue();
		}
		if (value == null && (type == null || !type.isOptional())) {
			throw new UndefinedParameterError(this, key);
		}
		return value;
	}

	/**
	 * False where the parameter is unset and has no default.
	 */
	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameterAsString(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	/**
	 * Runs the preconditions of the input ports and the transformation rules and returns the
	 * set-up errors found.
	 */
	public List<SimpleMetaDataError> checkSetup() {
		List<SimpleMetaDataError> errors = new ArrayList<>();
		for (InputPort port : inputPorts.getAllPorts()) {
			port.clearErrors();
			port.checkPreconditions();
		}
		transformer.transformMetaData();
		inputPorts.getAllPorts().forEach(port -> errors.addAll(port.getErrors()));
		return errors;
	}

	public abstract void doWork() throws OperatorException;

	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}
}
