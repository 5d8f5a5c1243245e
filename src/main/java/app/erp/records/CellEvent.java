/*
 * Event carrying a cell's name and value along with the event source.
 */
package app.erp.records;

import java.util.EventObject;

public class CellEvent extends EventObject {
	public String name;
	public Object value;

	public CellEvent(Object source, String name, Object value) {
		super(source);
		this.name = name;
		this.value = value;
	}

}
