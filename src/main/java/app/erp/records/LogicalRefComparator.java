/*
 * Orders records by their LOGICALREF integer value, so Collections.max with it finds the
 * highest-numbered line.
 */
package app.erp.records;

import java.util.Comparator;

public class LogicalRefComparator implements Comparator
{
	public LogicalRefComparator(LineSet item)
	{

	}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		Record left = (Record) lhs;
		Record right = (Record) rhs;
		return left.findField("LOGICALREF").getIntValue().compareTo(right.findField("LOGICALREF").getIntValue());
	}
}
