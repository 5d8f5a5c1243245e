/*
 * Describes a column by name and integer; Table.newRow names each new cell after it.
 */
package app.data2;

import java.io.Serializable;

public class ColumnSpec implements Serializable {
	public String name;
	/**
	 * Passed as the cell type by Table.newRow, which the Cell constructor ignores.
	 */
	public Integer value;

	public ColumnSpec() {
	}

	public ColumnSpec(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Integer getValue() {
		return value;
	}

}
