package com.solrevex.extension.sharepoint.base;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Creates the rule that describes the file an operator delivers.
 */
public final class FileOutputRuleFactory {

	private FileOutputRuleFactory() {
	}

	/**
	 * The rule puts file meta data, described by its source, on the port.
	 */
	public static MDTransformationRule create(OutputPort port, String source) {
		// Runs on every meta data pass, each time delivering a fresh MetaData for the captured
		// port and source.
		return () -> {
			MetaData metaData = new MetaData(LazyLoadedBufferedStreamObject.class);
			metaData.setDescription(source);
			port.deliverMD(metaData);
		};
	}
}
