/*
 * Holds one integer counter starting at zero; the orders screen argument is not stored.
 */
package app.ui;

import com.lanterex.commerce.OrdersActivity;

public class OrderState {
	public int count = 0;
	public OrderState(OrdersActivity ordersActivity) {
	}
}
