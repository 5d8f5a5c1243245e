/*
 * Callback that Field invokes from SetValue with itself and the change event.
 */
package com.lanterex.commerce.EntiretyObjects;

import java.util.EventListener;

public interface IBusinessObjectEventArgsListener extends EventListener {
    public void OnChanged(Object object, BusinessObjectEventArgs ObjectEventArgs);
}
