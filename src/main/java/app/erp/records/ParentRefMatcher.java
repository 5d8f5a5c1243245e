/*
 * Predicate that selects child lines: records with LINETYPE 2 whose PARENTLNREF equals the given
 * parent reference.
 */
package app.erp.records;

import app.data.Predicate;

public class ParentRefMatcher implements Predicate
{
	public final Integer parentRef;
	
	public ParentRefMatcher(LineSet item, Integer parentRef)
	{
		this.parentRef = parentRef;
	}

	@Override
	public boolean test(Object c)
	{
		Record o = (Record) c;
		return (o.findField("LINETYPE").getIntValue() == 2 && o.findField("PARENTLNREF").getIntValue().equals(parentRef));
	}

}
