/*
 * Holds the lines of one document type as an array of records whose fields follow that type's
 * table columns. insertItem gives each new record one item per column and the next LOGICALREF. For
 * STLINE and ORFLINE it also attaches one shared listener to the LINETYPE and GLOBTRANS items.
 * That listener links child lines (LINETYPE 2, GLOBTRANS 0) to the latest parent line (LINETYPE 0)
 * through PARENTLNREF. Removed records are kept in removed, and findLastChildIndex follows the
 * same parent link.
 */
package app.erp.records;

import app.common.PrintHelper;
import app.data.Predicate;
import app.data2.ColumnSpec;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineSet implements Table
{
	public Record[] items = new RecordImpl[]{};
	public String type = null;
	public List<ColumnSpec> columns = null;
	public List<Record> removed = new ArrayList<Record>();
	public int parentRef = 0;

	public int lineType = -1;
	public int globTrans = -1;

	/**
	 * lineType, globTrans and parentRef carry state across events and records: each value waits
	 * for its partner, and both reset to -1 once both are set. For example, giving LINETYPE 0 to a
	 * line whose LOGICALREF is 4 sets parentRef to 4. A later line given LINETYPE 2 and GLOBTRANS
	 * 0 then gets PARENTLNREF 4.
	 */
	public ChangeListener listener = new ChangeListener()
	{
		@Override
		public void onChange(Object sender, CellEvent event)
		{
			if (event.name.equals("LINETYPE"))
				lineType = (Integer) event.value;

			if (event.name.equals("GLOBTRANS"))
				globTrans = (Integer) event.value;

			if (lineType == 0)
			{
				Record newItem = recordOf(sender);
				parentRef = newItem.findField("LOGICALREF").getIntValue();
			}

			if (lineType != -1 && globTrans != -1)
			{
				if (lineType == 2)
					if (globTrans == 0)
					{
						Record newItem = recordOf(sender);

						Item parentLineRef = newItem.findField("PARENTLNREF");
						parentLineRef.setValue(parentRef);
					}

				lineType = -1;
				globTrans = -1;
			}
		}
	};

	/**
	 * Returns the record whose field list contains the sender item, falling back to the last
	 * record if none does.
	 */
	private Record recordOf(Object sender)
	{
		for (Record record : items)
			if (record.getFields().contains(sender))
				return record;
		return items[items.length - 1];
	}

	public LineSet(String ident)
	{
		this.type = ident;
		// ident must be a DocType constant name, and Session.database must already be open.
		columns = Session.database.getColumns(DocType.valueOf(ident).toString());
	}

	public void addItemAt(int i)
	{
		insertItem(i);
	}

	public void addItem()
	{
		insertItem(null);
	}

	/**
	 * index is one-based: null appends, while k puts the new record at position k-1, so index 1 on
	 * [A, B] gives [new, A, B]. getItem, by contrast, is zero-based.
	 */
	public void insertItem(Integer index)
	{
		if (index == null)
		{
			items = Arrays.copyOf(items, items.length + 1);
			items[items.length - 1] = new RecordImpl();
		}
		else
		{
			final Record newRec = new RecordImpl();

			Record[] result = new RecordImpl[items.length + 1];

			for (int i = 0; i < items.length + 1; ++i)
			{
				if (i < index - 1)
				{
					result[i] = items[i];
					continue;
				}
				if (i == index - 1)
				{
					result[i] = newRec;
					continue;
				}
				if (i > index - 1)
				{
					result[i] = items[i - 1];
					continue;
				}
			}

			items = result;
		}

		int i = index != null ? index : items.length;

		for (final ColumnSpec column : columns)
		{
			items[i - 1].addField(new ItemImpl(column.name, null, column.value));

			// When this runs, the new record's LOGICALREF item is still null and reads as 0. So
			// with existing refs 3 and 5 the new record gets 6, and in an otherwise empty set it
			// gets 1.
			if ("LOGICALREF".equals(column.name))
			{
				Item logicalRef = items[i - 1].findField("LOGICALREF");
				logicalRef.setValue(nextLogicalRef());
			}

			if (Arrays.asList("STLINE", "ORFLINE").contains(type))
			{
				if ("LINETYPE".equals(column.name) || "GLOBTRANS".equals(column.name))
				{
					Item linetype;
					List<Item> fields = items[i - 1].getFields();
					linetype = PrintHelper.findFirstMatch(fields, new Predicate<Item>()
					{
						@Override
						public boolean test(Item c)
						{
							Item row = c;
							return row.getName().equals(column.name);
						}
					});

					linetype.addListener(listener);
				}
			}
		}
	}

	public Record getItem(Integer row)
	{
		return items[row];
	}

	public Record[] getItems()
	{
		return items;
	}

	public int getRowCount()
	{
		return items.length;
	}

	/**
	 * Drops every entry that PrintHelper.objectsEqual finds equal to item, and adds item to
	 * removed whether or not it was found.
	 */
	public void removeItem(Record item)
	{
		Record[] remaining = null;

		if (items != null)
		{
			remaining = (Record[]) Array.newInstance(Record.class, items.length);
			int count = 0;

			for (Record existing : items)
			{
				if (!PrintHelper.objectsEqual(item, existing))
				{
					remaining[count] = existing;
					count++;
				}
			}

			if (count != remaining.length)
				remaining = Arrays.copyOf(remaining, count);
		}

		items = remaining;
		removed.add(item);
	}

	public List<Record> getRemoved()
	{
		return removed;
	}

	public Integer indexOf(Record record)
	{
		for (int i = 0; i < items.length; ++i)
			if (record.equals(items[i]))
				return i;

		return -1;
	}

	public Integer indexOfLogicalRef(final Integer logicalRef)
	{
		return indexOf(PrintHelper.findFirstInArray(items, new Predicate<Record>()
		{
			@Override
			public boolean test(Record item)
			{
				Record o = item;
				return o.findField("LOGICALREF").getIntValue().equals(logicalRef);
			}
		}));
	}

	/**
	 * Returns the array index of the child line with the highest LOGICALREF for parentRef, or null
	 * if there is none.
	 */
	public Integer findLastChildIndex(final Integer parentRef)
	{
		List<Record> children = PrintHelper.filterArray(items, new ParentRefMatcher(this, parentRef));

		if (children.size() != 0)
		{
			Record maxChildIndex = Collections.max(children, new LogicalRefComparator(this));
			return indexOf(maxChildIndex);
		}
		else
			return null;
	}

	/**
	 * Highest LOGICALREF plus one, or 1 when the array is empty.
	 */
	public int nextLogicalRef()
	{
		if (items.length != 0)
		{
			Record record = Collections.max(Arrays.asList(items), new Comparator()
			{
				@Override
				public int compare(Object lhs, Object rhs)
				{
					Record left = (Record) lhs;
					Record right = (Record) rhs;
					return left.findField("LOGICALREF").getIntValue().compareTo(right.findField("LOGICALREF").getIntValue());
				}
			});

			return ((record.findField("LOGICALREF").getIntValue()) + 1);
		}
		else
			return 1;
	}
}
