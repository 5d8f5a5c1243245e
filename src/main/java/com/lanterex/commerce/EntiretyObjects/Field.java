/*
 * A named, typed value holder that notifies its registered listeners each time SetValue runs and
 * can carry a nested line collection through Lines. Values are stored as plain Objects. AsString,
 * AsInteger and AsFloat convert on read and give an empty string or zero for null.
 */
package com.lanterex.commerce.EntiretyObjects;

import java.util.ArrayList;
import java.util.List;

public class Field implements IField {
    //region Variables
    private String Name_;
    private Object Value_;
    private Integer Type_;
    private IDataFields DataFields_;
    private List<IBusinessObjectEventArgsListener> listeners;
    //endregion

    //region Constructor
    public Field(String Name, Object Value, Integer Type) {
        this.Name_ = Name;
        this.Value_ = Value;
        this.Type_ = Type;
    }

    /**
     * Leaves name, value and type null.
     */
    public Field() {

    }
    //endregion

    //region IField Members

    @Override
    public void addBusinessObjectEventArgsListenerDispatcher(IBusinessObjectEventArgsListener  OnValueChangeListener) {
        // The listener list is created on first registration. Listeners are called in the order
        // added, and adding the same one twice notifies it twice.
        if (listeners == null) {
            listeners = new ArrayList<IBusinessObjectEventArgsListener>();
        }
        listeners.add(OnValueChangeListener);
    }

    @Override
    public void SetValue(Object value) {
        // The value is stored before the event is built, so listeners see the new value both in
        // the event and through GetValue. Every call notifies, even when the value is unchanged.
        this.Value_ = value;

        BusinessObjectEventArgs ObjectEventArgs = new BusinessObjectEventArgs(this, this.Name_, Value_);

        if(listeners != null){
            for (IBusinessObjectEventArgsListener l : listeners)
            {
                l.OnChanged(this, ObjectEventArgs);
            }
        }
    }

    @Override
    public Object GetValue() {
        return this.Value_;
    }

    @Override
    public String AsString() {
        return Value_ != null ? Value_.toString() : "";
    }

    @Override
    public Integer AsInteger() {
        // null reads as 0; any non-Integer value, such as a Double 18.0, throws
        // ClassCastException.
        return Value_ != null ? (Integer)Value_ : 0;
    }

    @Override
    public Double AsFloat() {
        // null reads as 0.0; any non-Double value, such as an Integer 18, throws
        // ClassCastException.
        return Value_ != null ? (Double)Value_ : 0;
    }

    @Override
    public Integer getType() {
        return Type_;
    }

    @Override
    public IDataFields Lines() {

        // Created lazily and named after this field, so repeated calls return the same collection.
        if(DataFields_ == null)
            DataFields_ = new DataFields(this.Name_);

        return DataFields_;
    }

    @Override
    public String Name() {
        return Name_;
    }

    //endregion
}
