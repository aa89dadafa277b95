/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * The transformation rules of an operator, run in the order they were added.
 */
public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	/**
	 * Passes the meta data of the input port on to the output port.
	 */
	public void addPassThroughRule(InputPort input, OutputPort output) {
		rules.add(() -> output.deliverMD(input.getMetaData()));
	}

	public void transformMetaData() {
		rules.forEach(MDTransformationRule::transformMD);
	}
}
