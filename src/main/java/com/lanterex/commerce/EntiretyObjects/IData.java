/*
 * Record contract: create with New or load with Read, fill DataFields, then Post.
 */
package com.lanterex.commerce.EntiretyObjects;

public interface IData {
    //Read, Post, New
    Boolean Read(Integer BarOrLOGOCODE);
    void New();
    void Post();
    IFields DataFields();
    String ErrorMessage();
}
