/*
 * Carries the sender of a field change along with the property name and new value, which listeners
 * read through PropertyName() and objValue().
 */
package com.lanterex.commerce.EntiretyObjects;

import java.util.EventObject;

public class BusinessObjectEventArgs extends EventObject {
	private String PropertyName_;
	private Object objValue_;
	
	public BusinessObjectEventArgs(Object Sender, String PropertyName, Object Value) {
		super(Sender);
		this.PropertyName_ = PropertyName;
		this.objValue_ = Value;
	}

    public String PropertyName() {
        return this.PropertyName_;
    }

    public Object objValue() {
        return this.objValue_;
    }
}
