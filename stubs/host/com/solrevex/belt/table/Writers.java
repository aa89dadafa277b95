/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.List;

/**
 * Creates table writers.
 */
public final class Writers {

	private Writers() {
	}

	public static MixedRowWriter mixedRowWriter(List<String> columnNames, List<Column.TypeId> types, boolean initialize) {
		return new MixedRowWriter(columnNames, types);
	}
}
