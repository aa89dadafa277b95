/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.belt.column;

/**
 * A column of a table; here only its type ids.
 */
public final class Column {

	/**
	 * The type of a column's cells.
	 */
	public enum TypeId {
		TEXT, NOMINAL, DATE_TIME, INTEGER_53_BIT, REAL
	}

	private Column() {
	}
}
