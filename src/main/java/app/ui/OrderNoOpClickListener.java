/*
 * Click handler that ignores every click; the order activity given to its constructor is not
 * stored.
 */
package app.ui;

import android.view.View;

import com.lanterex.commerce.OrderEnterActivity;

public class OrderNoOpClickListener implements View.OnClickListener {
    public OrderNoOpClickListener(OrderEnterActivity act) { /* nothing */ }
    @Override
    public void onClick(View v) { /* do nothing */ }
}
