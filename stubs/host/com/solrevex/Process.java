/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its operators in order, after checking their set-up.
 */
public class Process {

	private final List<Operator> operators = new ArrayList<>();
	private final MacroHandler macroHandler = new MacroHandler();

	public void addOperator(Operator operator) {
		operator.setProcess(this);
		operators.add(operator);
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	/**
	 * Checks the set-up of every operator and returns the errors found.
	 */
	public List<SimpleMetaDataError> checkSetup() {
		List<SimpleMetaDataError> errors = new ArrayList<>();
		operators.forEach(operator -> errors.addAll(operator.checkSetup()));
		return errors;
	}

	public void run() throws OperatorException {
		checkSetup();
		for (Operator operator : operators) {
			operator.doWork();
		}
	}
}
