/*
 * Mutable named value with listeners made on demand and a child table built on first use.
 * Listeners hear of a change only through setValue; writing the public value field directly does
 * not notify them.
 */
package app.erp.records;

import java.util.ArrayList;
import java.util.List;

public class ItemImpl implements Item
{
	public String name;
	public Object value;
	public Integer ref;
	public List<ChangeListener> listeners;
	public Table children;

	public ItemImpl(String name, Object value, Integer ref)
	{
		this.name = name;
		this.value = value;
		this.ref = ref;
	}

	@Override
	public Integer getRef()
	{
		return ref;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Table getChildren()
	{
		// Building the child LineSet requires name to be a DocType constant name and
		// Session.database to be open.
		if (children == null)
			children = new LineSet(name);

		return children;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public void addListener(ChangeListener listener)
	{
		if (listeners == null)
			listeners = new ArrayList<>();

		listeners.add(listener);
	}

	@Override
	public String getStringValue()
	{
		// The typed getters cast the stored value and give "", 0 or 0.0 for null; a value of
		// another type makes the cast throw.
		if (value != null)
			return (String) value;
		else
			return "";
	}

	@Override
	public Integer getIntValue()
	{
		if (value != null)
			return (Integer) value;
		else
			return 0;
	}

	@Override
	public Double getDoubleValue()
	{
		if (value != null)
			return (Double) value;
		else
			return 0.0;
	}

	@Override
	public void setValue(Object value)
	{
		this.value = value;

		// Listeners run in the order they were added, after the value is stored, and they fire
		// even when the value did not change.
		CellEvent event = new CellEvent(this, name, this.value);

		if (listeners != null)
			for (ChangeListener l : listeners)
				l.onChange(this, event);
	}
}
