/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The macros of a process: set, read, and resolved in texts as %{name}.
 */
public class MacroHandler {

	private static final Pattern MACRO = Pattern.compile("%\\{([^}]+)}");
	private final Map<String, String> macros = new HashMap<>();

	public void addMacro(String name, String value) {
		macros.put(name, value);
	}

	public String getMacro(String name) {
		return macros.get(name);
	}

	/**
	 * Replaces each %{name} by the macro's value and leaves the predefined %{n}; any other
	 * undefined macro throws for the parameter.
	 */
	public String resolveMacros(String parameterKey, String value) throws UndefinedParameterError {
		Matcher matcher = MACRO.matcher(value);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String macro = macros.get(matcher.group(1));
			if (macro == null && matcher.group(1).equals("n")) {
				macro = matcher.group();
			} else if (macro == null) {
				throw new UndefinedParameterError(null, parameterKey);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(macro));
		}
		return matcher.appendTail(result).toString();
	}

	/**
	 * Replaces the predefined macro %{n}, the operator's name.
	 */
	public String resolvePredefinedMacros(String value, Operator operator) {
		return value.replace("%{n}", operator.getName());
	}
}
