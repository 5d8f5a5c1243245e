/*
 * Holds a named table's column specs and rows. newRow builds a row with one empty cell per column,
 * in column order, without adding it to rows.
 */
package app.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {
	public String name = "";
	public List<ColumnSpec> columns;
	public List<Row> rows;

	public Table(String name) {
		this.columns = new ArrayList<ColumnSpec>();
		this.rows = new ArrayList<Row>();

		this.name = name;
	}

	public Row newRow() {
		Row r = new Row();
		for (ColumnSpec spec : columns) {
			Cell c = new Cell(spec.name, null, spec.value);
			r.cells.add(c);
		}
		return r;
	}

	/**
	 * The index is unboxed, so null throws NullPointerException; an out-of-range index throws from
	 * List.get.
	 */
	public Row getRow(Integer row) {
		return rows.get(row);
	}

	public int getRowCount() {
		return rows.size();
	}

	public List<Row> getRows() {
		return rows;
	}

}
