/*
 * Predicate matching items whose name exactly equals the given name, case included.
 */
package app.erp.records;

import app.data.Predicate;

public class NameMatcher implements Predicate
{
	public final String name;

	public NameMatcher(RecordImpl record, String name)
	{
		this.name = name;
	}

	@Override
	public boolean test(Object c)
	{
		Item o = (Item)c;
		return o.getName().equals(name);
	}
}
