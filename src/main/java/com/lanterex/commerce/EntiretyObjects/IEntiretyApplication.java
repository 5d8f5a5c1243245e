/*
 * Application contract: login, shared connection control, version properties and a factory for
 * data objects of a given type.
 */
package com.lanterex.commerce.EntiretyObjects;

public interface IEntiretyApplication {
    boolean LoginEx(String Username, String Password, int Firmnum, int Period, int KeyCode);

    void Close();
    boolean isConnection();
    int putData(String Querry);


    //Property'ler
    int getMajorVersion();
    int getMinorVersion();
    IData NewDataObject(DataObjectType DataType);

}
