/*
 * Record made of named fields, plus a separate list of default fields.
 */
package app.erp.records;

import java.util.List;

public interface Record
{
	Item findField(String name);

	void addField(Item field);

	List<Item> getFields();

	List<Item> getDefaultFields();
}
