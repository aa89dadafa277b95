/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.IOObject;

/**
 * A table travelling between operators.
 */
public class IOTable implements IOObject {

	private final Table table;

	public IOTable(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return table;
	}
}
