/*
 * Serializable named cell holding any Object together with an integer type code. The As accessors
 * cast the stored object and return an empty string or zero when it is null. An object of another
 * runtime class throws ClassCastException.
 */
package com.lanterex.commerce.Datatable;

public class Value implements java.io.Serializable {
    private String Name;
    private Object Value;
    private Integer type;

    public Value(String Name, Object Value, Integer type) {
        this.Name = Name;
        this.Value = Value;
        this.type = type;
    }

    public Object getValue() {
        return Value;
    }

    public void SetValue(Object value) {
        this.Value = value;
    }

    public String GetName(){
        return Name;
    }

    public String AsString() {
        return this.Value != null ? (String)this.Value : "";
    }

    public Integer AsInteger()  {
        return this.Value != null ? (Integer)this.Value : 0;
    }

    public Short AsShort(){
        return this.Value != null ? (Short)this.Value : 0;
    }

    /**
     * The stored object must be a Double; an Integer held here throws ClassCastException.
     */
    public Double AsFloat(){
        return this.Value != null ? (Double)this.Value : 0;
    }

    public Integer GetType() {
        return this.type;
    }
}
