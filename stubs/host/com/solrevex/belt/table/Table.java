/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.List;

/**
 * A table of typed columns; a missing cell is null.
 */
public class Table {

	private final List<String> columnNames;
	private final List<Column.TypeId> types;
	private final List<Object[]> rows;

	Table(List<String> columnNames, List<Column.TypeId> types, List<Object[]> rows) {
		this.columnNames = columnNames;
		this.types = types;
		this.rows = List.copyOf(rows);
	}

	public List<String> labels() {
		return columnNames;
	}

	public Column.TypeId getType(int column) {
		return types.get(column);
	}

	public int height() {
		return rows.size();
	}

	public Object get(int row, int column) {
		return rows.get(row)[column];
	}
}
