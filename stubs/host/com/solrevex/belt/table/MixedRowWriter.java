/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a table row by row. Number columns take only numbers (set with a double; NaN is missing).
 * The other columns take only objects of their type: a string for text and nominal columns, an
 * instant for date-time columns; null is missing. A value of another type is refused with an
 * IllegalArgumentException.
 */
public class MixedRowWriter {

	private final List<String> columnNames;
	private final List<Column.TypeId> types;
	private final List<Object[]> rows = new ArrayList<>();

	MixedRowWriter(List<String> columnNames, List<Column.TypeId> types) {
		this.columnNames = List.copyOf(columnNames);
		this.types = List.copyOf(types);
	}

	/**
	 * Starts a new row with every cell missing.
	 */
	public void move() {
		rows.add(new Object[columnNames.size()]);
	}

	public void set(int column, double value) {
		Column.TypeId type = types.get(column);
		if (type != Column.TypeId.INTEGER_53_BIT && type != Column.TypeId.REAL) {
			throw refused(column, value);
		}
		rows.get(rows.size() - 1)[column] = Double.isNaN(value) ? null : value;
	}

	public void set(int column, Object value) {
		Column.TypeId type = types.get(column);
		Class<?> accepted = type == Column.TypeId.DATE_TIME ? Instant.class
				: type == Column.TypeId.TEXT || type == Column.TypeId.NOMINAL ? String.class : null;
		if (value != null && (accepted == null || !accepted.isInstance(value))) {
			throw refused(column, value);
		}
		rows.get(rows.size() - 1)[column] = value;
	}

	private IllegalArgumentException refused(int column, Object value) {
		return new IllegalArgumentException("Column " + columnNames.get(column) + " of type " + types.get(column)
				+ " takes no " + value.getClass().getSimpleName() + " value " + value);
	}

	public Table create() {
		return new Table(columnNames, types, rows);
	}
}
