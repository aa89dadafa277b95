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
	private final List<SimpleMetaDataError> setupErrors = new ArrayList<>();

	public void addOperator(Operator operator) {
		operator.setProcess(this);
		operators.add(operator);
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	/**
	 * Checks the set-up of every operator; the errors found can be read back.
	 */
	public List<SimpleMetaDataError> checkSetup() {
		setupErrors.clear();
		operators.forEach(operator -> setupErrors.addAll(operator.checkSetup()));
		return setupErrors;
	}

	public List<SimpleMetaDataError> getSetupErrors() {
		return setupErrors;
	}

	public void run() throws OperatorException {
		checkSetup();
		for (Operator operator : operators) {
			operator.doWork();
		}
	}
}
