/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter.conditions;

/**
 * A condition under which a parameter is shown.
 */
public interface ParameterCondition {
}
