/*
 * Holds a serializable in-memory list of tables that can be looked up by name.
 */
package app.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Database implements Serializable {

	public List<Table> tables;

	public Database() {
		this.tables = new ArrayList<Table>();
	}

	/**
	 * Linear scan returning the first exact name match, so later duplicates are unreachable; null
	 * if none matches.
	 */
	public Table findTable(String name) {
		for (Table table : tables) {
			if (table.name.equals(name)) {
				return table;
			}
		}
		return null;
	}

}
