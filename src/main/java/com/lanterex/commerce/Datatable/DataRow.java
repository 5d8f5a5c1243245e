/*
 * Serializable row made of named Value cells, which are kept in insertion order.
 */
package com.lanterex.commerce.Datatable;

import java.util.ArrayList;
import java.util.List;

public class DataRow implements java.io.Serializable {
    private List<Value> FList = new ArrayList<>();

    public Value ValueByName(String FieldName){
        return  FindValue(FieldName);
    }

    /**
     * Linear scan that returns the first Value whose name equals FieldName, or null if none
     * matches. When names repeat, later cells are never found, and a cell with a null name throws
     * NullPointerException.
     */
    private Value  FindValue(String FieldName) {
        Value result = null;
        for (Value item : FList)
            if (item.GetName().equals(FieldName)) {
                result = item;
                break;
            }
        return  result;
    }

    public void Add(Value value){
        FList.add(value);
    }

}
