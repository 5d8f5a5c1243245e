/*
 * Ordered collection of line records; AppendLine adds one and Get reads it by index.
 */
package com.lanterex.commerce.EntiretyObjects;

public interface IDataFields {
    IFields[] GetFields();
    void AppendLine();
    IFields Get(Integer index);
    String TableName();
    int RecordCount();
}
