/*
 * Holds one row as an ordered list of named cells.
 */
package app.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Row implements Serializable {

	public List<Cell> cells;

	public Row() {
		this.cells = new ArrayList<Cell>();
	}

	/**
	 * Linear scan returning the first cell whose name equals the argument, or null when none does.
	 */
	public Cell findCell(String name) {
		for (Cell cell : cells) {
			if (cell.name.equals(name)) {
				return cell;
			}
		}
		return null;
	}

}
