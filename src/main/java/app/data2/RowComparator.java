package app.data2;

import java.util.Comparator;

// Orders rows by the integer value of their LOGICALREF cell.
public class RowComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		Row r1 = (Row) o1;
		Row r2 = (Row) o2;
		// A row without a LOGICALREF cell throws here; an empty cell compares as 0.
		return r1.findCell("LOGICALREF").getInt().compareTo(r2.findCell("LOGICALREF").getInt());
	}

	// The table argument is not used.
	public RowComparator(Table table) {
	}
}
