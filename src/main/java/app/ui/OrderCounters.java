/*
 * Holds three integer counters that start at zero; the order entry screen argument is not stored.
 */
package app.ui;

import com.lanterex.commerce.OrderEnterActivity;

public class OrderCounters {
	public Integer quantity = 0;
	public Integer amount = 0;
	public Integer discount = 0;

	public OrderCounters(OrderEnterActivity activity) {
	}
}
