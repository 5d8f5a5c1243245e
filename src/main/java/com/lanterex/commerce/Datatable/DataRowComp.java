/*
 * Orders DataRows ascending by the integer held in one named field.
 */
package com.lanterex.commerce.Datatable;

import java.util.Comparator;

public class DataRowComp implements Comparator<DataRow> {
    String FieldName = "";

    public DataRowComp(String FieldName){   this.FieldName = FieldName; }

    @Override
    public int compare(DataRow o1, DataRow o2) {
        // Comparing a field of 5 with one of 3 gives 1, and a null cell counts as 0. A row without
        // the field makes ValueByName return null, so this line throws NullPointerException.
        return o1.ValueByName(this.FieldName).AsInteger() > o2.ValueByName(this.FieldName).AsInteger() ?
                1 :
                o1.ValueByName(this.FieldName).AsInteger() < o2.ValueByName(this.FieldName).AsInteger() ?
                        -1 : 0;
    }
}
