/*
 * Holds a record's fields in two lists. TList is filled at construction with one empty Field per
 * DocType constant, and FList is filled only through Add. FindField picks the list by checking
 * whether the name is a DocType constant name, then returns the first Field with that name.
 */
package com.lanterex.commerce.EntiretyObjects;

import app.erp.records.DocType;

import java.util.ArrayList;
import java.util.List;

public class Fields implements IFields{
    //region Constructor

    public Fields() {
        // Runs after the field initializers at the bottom of the class, so TList already exists
        // here even though it is declared later.
        for (DocType t : DocType.values()){
            TList.add(new Field(t.name(), null, 0));
        }
    }
    //endregion

    //region IFields Members

    @Override
    public List<IField> FList() {
        return FList;
    }

    @Override
    public List<IField> TList() {
        return TList;
    }
    @Override
    public void Add(IField field){
        FList.add(field);
    }

    @Override
    public IField DBFieldByName(String fieldName) {
        return FindField(fieldName);
    }


    @Override
    public IField FindField(String fieldName) {
        // Names matching a DocType constant are searched only in TList and all others only in
        // FList, so a field added through Add under such a name is never found.
        boolean isTable = false;
        for (DocType status : DocType.values()) {
            if(fieldName.equals(status.name())){
                isTable = true;
                break;
            }

        }
        if(isTable){
            for (IField f : TList) {
                if(f.Name().equals(fieldName)){
                    return f;
                }
            }
        }else{
            for (IField f : FList) {
                if(f.Name().equals(fieldName)){
                    return f;
                }
            }
        }
        // Returns null when no field matches; callers that chain SetValue on the result then throw
        // NullPointerException.
        return null;
    }

    //endregion

    //region Variables
    private List<IField> FList = new ArrayList<IField>();
    private List<IField> TList = new ArrayList<IField>();
    //endregion
}
