/*
 * One named value with typed reads, change listeners and an optional nested line collection from
 * Lines.
 */
package com.lanterex.commerce.EntiretyObjects;

public interface IField {
    void addBusinessObjectEventArgsListenerDispatcher(IBusinessObjectEventArgsListener  OnValueChangeListener);
    void SetValue(Object value);
    Object GetValue();
    String AsString();
    Integer AsInteger();
    Double AsFloat();
    Integer getType();
    IDataFields Lines();
    String Name();
}
