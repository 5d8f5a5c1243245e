/*
 * Holds one order-entry activity together with an untyped list, each in a final field, so both can
 * be passed as one object.
 */
package com.lanterex.commerce;

import java.util.List;

public class ActivityListHolder {

    public final OrderEnterActivity activity;
    public final List list;

    public ActivityListHolder(OrderEnterActivity activity, List list) {
        this.activity = activity;
        this.list = list;
    }
}
