/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a table row by row. Numbers are kept as doubles, date-times as instants, text as
 * strings; an empty or unparsable value is missing (null).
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
		set(column, (Object) value);
	}

	public void set(int column, Object value) {
		rows.get(rows.size() - 1)[column] = convert(types.get(column), value);
	}

	private static Object convert(Column.TypeId type, Object value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		switch (type) {
			case INTEGER_53_BIT:
			case REAL:
				if (value instanceof Number) {
					return ((Number) value).doubleValue();
				}
				try {
					return Double.parseDouble(value.toString());
				} catch (NumberFormatException e) {
					return null;
				}
			case DATE_TIME:
				if (value instanceof Instant) {
					return value;
				}
				try {
					return Instant.parse(value.toString());
				} catch (DateTimeParseException e) {
					return null;
				}
			default:
				return value.toString();
		}
	}

	public Table create() {
		return new Table(columnNames, types, rows);
	}
}
