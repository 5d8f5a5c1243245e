/*
 * Serializable pair of a name and an integer type code describing one DataTable column. The
 * no-argument constructor leaves both fields null.
 */
package com.lanterex.commerce.Datatable;

public class Column implements java.io.Serializable {
    private String ColumName;
    private Integer ColumType;

    public Column(){ }

    public Column(String ColumName, int ColumType){
        this.ColumName = ColumName;
        this.ColumType = ColumType;
    }

    public String getColumName() {
        return ColumName;
    }

    public Integer getColumType() {
        return ColumType;
    }
}
