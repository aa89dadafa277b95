/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

import java.util.List;

/**
 * A set-up error of a port, with the quick fixes that mend it.
 */
public class SimpleMetaDataError implements ProcessSetupError {

	private final Severity severity;
	private final List<QuickFix> quickFixes;
	private final String key;
	private final Object[] args;

	public SimpleMetaDataError(Severity severity, Port port, List<QuickFix> quickFixes, String key, Object... args) {
		this.severity = severity;
		this.quickFixes = quickFixes;
		this.key = key;
		this.args = args;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	public List<QuickFix> getQuickFixes() {
		return quickFixes;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String getMessage() {
		return I18N.getMessage(I18N.getErrorBundle(), key, args);
	}
}
