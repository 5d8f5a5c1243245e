/*
 * Handles clicks by doing nothing; its constructor takes the order activity but keeps no field.
 */
package app.ui;

import android.view.View;

import com.lanterex.commerce.OrderEnterActivity;

public class OrderPlaceholderClickListener implements View.OnClickListener {
    public OrderPlaceholderClickListener(OrderEnterActivity act) {
    }

    @Override
    public void onClick(View v) {

    }
}
