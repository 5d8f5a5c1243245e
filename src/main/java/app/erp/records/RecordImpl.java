/*
 * Record that keeps its own fields plus default fields, one per DocType constant, each with a null
 * value and ref 0.
 */
package app.erp.records;

import app.common.PrintHelper;
import app.data.Predicate;

import java.util.ArrayList;
import java.util.List;

public class RecordImpl implements Record
{
	public List<Item> fields = new ArrayList<Item>();
	public List<Item> defaultFields = new ArrayList<Item>();

	public RecordImpl()
	{
		for (DocType field : DocType.values())
			defaultFields.add(new ItemImpl(field.name(), null, 0));
	}

	@Override
	public List<Item> getFields()
	{
		return fields;
	}

	@Override
	public void addField(Item field)
	{
		fields.add(field);
	}

	@Override
	public List<Item> getDefaultFields()
	{
		return defaultFields;
	}

	/**
	 * Searches the record's own fields by exact name first, then the defaults, and returns null if
	 * neither has the name.
	 */
	@Override
	public Item findField(String name)
	{
		Predicate<Item> predicate = new NameMatcher(this, name);

		Item field = PrintHelper.findFirstMatch(fields, predicate);

		if (field == null)
			field = PrintHelper.findFirstMatch(defaultFields, predicate);

		return field;
	}
}
