/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.meta;

import com.solrevex.MacroHandler;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs its inner operators once for each file that a subclass finds.
 */
public abstract class AbstractFileIterator extends Operator {

	private final List<Operator> innerOperators = new ArrayList<>();
	private final OutputPort innerFileSource = new OutputPort(this, "file");
	private final OutputPort output = getOutputPorts().createPort("output");
	private IOObjectCollection results;

	public AbstractFileIterator(OperatorDescription description) {
		super(description);
	}

	/**
	 * Adds an operator to run in each iteration; the first one gets the file on its first input port.
	 */
	public void addInnerOperator(Operator operator) {
		if (innerOperators.isEmpty() && !operator.getInputPorts().getAllPorts().isEmpty()) {
			innerFileSource.connectTo(operator.getInputPorts().getAllPorts().get(0));
		}
		innerOperators.add(operator);
	}

	@Override
	public void doWork() throws OperatorException {
		String filter = getParameterAsString("filter");
		results = new IOObjectCollection();
		iterate(null, filter == null || filter.isEmpty() ? null : Pattern.compile(filter),
				getParameterAsBoolean("iterate_over_subdirs"), getParameterAsBoolean("iterate_over_files"),
				getParameterAsBoolean("recursive"));
		output.deliver(results);
	}

	protected abstract void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
			boolean recursive) throws OperatorException;

	/**
	 * Whether the file name matches the filter; without a filter every file matches.
	 */
	protected boolean matchesFilter(Pattern filter, String fileName, String fullPath, String parentPath) {
		return filter == null || filter.matcher(fileName).matches();
	}

	/**
	 * Sets the file macros and runs the inner operators on the file.
	 */
	protected void doWorkForSingleIterationStep(String fileName, String fullPath, String parentPath, IOObject fileObject)
			throws OperatorException {
		MacroHandler macros = getProcess().getMacroHandler();
		macros.addMacro("file_name", fileName);
		macros.addMacro("file_path", fullPath);
		macros.addMacro("parent_path", parentPath);
		innerFileSource.deliver(fileObject);
		IOObject result = fileObject;
		for (Operator operator : innerOperators) {
			operator.setProcess(getProcess());
			operator.doWork();
			List<OutputPort> ports = operator.getOutputPorts().getAllPorts();
			result = ports.isEmpty() ? null : ports.get(0).getAnyDataOrNull();
		}
		results.add(result);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString("filter", "Regular expression the file names must match", true));
		types.add(new ParameterTypeBoolean("iterate_over_subdirs", "Iterate over the sub-directories", false));
		types.add(new ParameterTypeBoolean("iterate_over_files", "Iterate over the files", true));
		types.add(new ParameterTypeBoolean("recursive", "Also iterate over the contents of sub-directories", false));
		return types;
	}
}
