package app.data2;

import java.io.Serializable;

public class Cell implements Serializable {
	public String name;
	public Object value;

	// The value and type arguments are ignored; a new cell always starts empty.
	public Cell(String name, Object value, Integer type) {
		this.name = name;
		this.value = null;
	}

	/**
	 * Empty cells read as 0.0, 0 or ""; a stored value of another type throws ClassCastException.
	 */
	public Double getDouble() {
		return value != null ? (Double) value : 0.0;
	}

	public Integer getInt() {
		return value != null ? (Integer) value : 0;
	}

	public String getString() {
		return value != null ? (String) value : "";
	}

	public Object getValue() {
		return value;
	}

}
