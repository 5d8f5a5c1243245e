/*
 * In-memory table made of column definitions plus a list of DataRows. NewRow builds a row with one
 * null-valued cell per current column but does not store it; the caller fills the row and then
 * passes it to AddRow. getColumns and getRows return the live lists, so changes made through them
 * affect the table. MaxLogicalref reorders the rows as a side effect.
 */
package com.lanterex.commerce.Datatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataTable implements java.io.Serializable {
    private String tableName = "";
    private List<Column> columns = new ArrayList<Column>();
    private List<DataRow> dataRows = new ArrayList<DataRow>();

    public DataTable(){ }

    public DataTable(String tableName){
        this.tableName = tableName;
    }

    /**
     * The row only has the columns that exist now; columns added later are missing from it, and
     * ValueByName returns null for them.
     */
    public DataRow NewRow() {
        DataRow tmpDataRow = new DataRow();
        for (Column column: columns)
            tmpDataRow.Add(new Value( column.getColumName(), null, column.getColumType()));
        return tmpDataRow;
    }

    public void AddRow(DataRow dataRow){
        this.dataRows.add(dataRow);
    }
    public void AddRow(int index, DataRow dataRow) { this.dataRows.add(index, dataRow); }

    /**
     * DataRow does not override equals, so this removes the first entry that is the same object.
     */
    public void Remove(DataRow dataRow) {
        this.dataRows.remove(dataRow);
    }
    /**
     * Shifts the later rows down by one; an out-of-range index throws IndexOutOfBoundsException.
     */
    public void Remove(int index) { this.dataRows.remove(index); }

    public int IndexRow(DataRow dataRow) { return this.dataRows.indexOf(dataRow); }

    public void Clear() { this.dataRows.clear(); }

    public void AddColumn(Column column){
        columns.add(column);
    }
    public List<Column> getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return this.columns.size();
    }

    public String getColumnName(int col){
        return columns.get(col).getColumName();
    }
    public Integer getColumnType(int col) {
        return columns.get(col).getColumType();
    }

    public List<DataRow> getRows() {
        return dataRows;
    }

    public DataRow getRow(Integer rowNr) {
        return dataRows.get(rowNr);
    }

    public int getRowCount() {
        return this.dataRows.size();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Sorts the stored rows in place, ascending by LOGICALREF, and returns the last row's value.
     * For example, rows holding 7, 3 and 9 are reordered to 3, 7, 9 and the method returns 9. An
     * empty table returns 0, and a null LOGICALREF cell counts as 0. A row without that column
     * throws NullPointerException.
     */
    public Integer MaxLogicalref() {
        Integer max = 0;
        if (this.dataRows == null || this.dataRows.size() == 0)
            return  max;

        Collections.sort(this.dataRows, new Comparator<DataRow>() {
            @Override
            public int compare(DataRow e1, DataRow e2) {
                return e1.ValueByName("LOGICALREF").AsInteger().compareTo(e2.ValueByName("LOGICALREF").AsInteger());
            }
        });

        return this.dataRows.get(this.dataRows.size()-1).ValueByName("LOGICALREF").AsInteger();
    }

}
