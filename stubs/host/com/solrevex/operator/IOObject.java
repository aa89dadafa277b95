/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator;

/**
 * Anything that travels between operator ports.
 */
public interface IOObject {
}
