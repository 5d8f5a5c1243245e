/*
 * Serializable ordered list of DataTables that can be fetched by position or by table name.
 */
package com.lanterex.commerce.Datatable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataSet implements Serializable {
    List<DataTable> dataSet = new ArrayList<DataTable>();

    public void Add(DataTable dataTable){
        this.dataSet.add(dataTable);
    }
    public List<DataTable> getDataSet(){ return this.dataSet; }

    /**
     * List.get throws IndexOutOfBoundsException for an out-of-range index.
     */
    public DataTable Tables(Integer tabloNr){
        return this.dataSet.get(tabloNr);
    }

    /**
     * Returns the first table whose name equals the argument, or null when none matches.
     */
    public DataTable Tables(String table) {
        DataTable result= null;

        for (final DataTable item: this.dataSet)
            if (item.getTableName().equals(table))
            {
                result = item;
                break;
            }
        return result;
    }

}
