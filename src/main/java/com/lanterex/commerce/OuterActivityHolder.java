/*
 * Holds one order-entry activity in a final field so it can be passed as one object.
 */
package com.lanterex.commerce;

public class OuterActivityHolder {

    public final OrderEnterActivity activity;

    public OuterActivityHolder(OrderEnterActivity activity) {
        this.activity = activity;
    }
}
